/*
 * Redirects an app's resource lookups to a second resource set loaded from a patch file.
 * ReplaceResources builds a Resources object over an AssetManager given the patch path, stores it
 * and an id map in static fields, and on its first successful call installs method hooks on
 * Resources and TypedArray. Most hooks run before the original getter, look the requested id up in
 * the shared map and, when it is found, set the result from the patch resources under the mapped
 * id, which skips the original. unreplaceRes empties the map, so every hook falls through to the
 * original lookup while the hooks stay installed.
 */
package com.taobao.hotpatch.res;

import android.app.Application;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.taobao.android.dexposed.XC_MethodHook;
import com.taobao.android.dexposed.XposedBridge;
import com.taobao.android.dexposed.XposedHelpers;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.HashMap;

public class ResReplacer {
	
	/**
	 * Maps an app resource id to the id of its replacement in mRepResources. Every hook reads it
	 * on each call, so swapping or clearing it takes effect without reinstalling hooks.
	 * ReplaceResources stores the caller's map object itself, so unreplaceRes clears that same
	 * map.
	 */
	private static HashMap<Integer, Integer> mReplacementMap = new HashMap<Integer, Integer>();
	/**
	 * Null until the first successful ReplaceResources; each later call replaces it, and hooks
	 * read it at call time.
	 */
	private static Resources mRepResources;
	
	// Loads the patch APK's resources and redirects the mapped resource ids to them
	public static boolean ReplaceResources(Application app, Resources origRes,
											String arscPath,
										    HashMap<Integer, Integer> replacementMap) throws Exception{

		// A null or empty path, or a file that does not exist, returns false before any field or
		// hook changes.
		if (TextUtils.isEmpty(arscPath)) {
			return false;
		}

		File filearsc = new File(arscPath);

		if (!filearsc.exists()) {
			return false;
		}
		// The new AssetManager is given the patch path through addAssetPath, called reflectively
		// by name.
		AssetManager mAssets = AssetManager.class.newInstance();
		XposedHelpers.callMethod(mAssets, "addAssetPath",arscPath);

		boolean mIsMiui;
		Class<?> mMiuiResourcesCls = null;
		// The replacement must match the runtime class of origRes: for the MiuiResources subclass
		// it is built through that class's declared (AssetManager, DisplayMetrics, Configuration)
		// constructor, made callable with setAccessible.
		mIsMiui = null != origRes && origRes.getClass().getName().equals(
				"android.content.res.MiuiResources");
		if (mIsMiui) {
			mMiuiResourcesCls = Class.forName("android.content.res.MiuiResources");
			Constructor<?> mMiuiCons = mMiuiResourcesCls.getDeclaredConstructor(
					AssetManager.class, DisplayMetrics.class, Configuration.class);
			mMiuiCons.setAccessible(true);
			mRepResources = (Resources)mMiuiCons.newInstance(mAssets, origRes.getDisplayMetrics(), origRes.getConfiguration());
		}
		else {
			// Reusing the original's display metrics and configuration makes density, locale and
			// other qualifiers resolve the same way in the patch as in the app.
			mRepResources = new Resources(mAssets, origRes.getDisplayMetrics(),
											origRes.getConfiguration());
		}

		mReplacementMap = replacementMap;

		// Repeated calls only swap the map and resources; hooking again would register a second
		// callback on each method. The MIUI flag of the first call fixes which class getText is
		// hooked on.
		if (!mIsHooked) {
			hookResources(mIsMiui, mMiuiResourcesCls);
			hookTypedArray();
			mIsHooked = true;
		}
		return true;
	}
	
	/**
	 * Set only after both hook groups install; if installing throws, it stays false and the next
	 * call tries again.
	 */
	private static boolean mIsHooked = false;
	/**
	 * Each hook here checks the shared map and, for a mapped id, returns the patch value under the
	 * mapped id. A NotFoundException from the patch is logged and swallowed, leaving the result
	 * unset so the original getter runs with the app's id.
	 */
	public static void hookResources(final boolean IsMiui, final Class<?> MiuiResources) {
		XposedBridge.findAndHookMethod(Resources.class, "getLayout",
				Integer.TYPE, new XC_MethodHook() {

					@Override
					protected void beforeHookedMethod(MethodHookParam param)
							throws Throwable {
						// Example: with an entry 0x7f030001 -> 0x7f030005, getLayout(0x7f030001)
						// returns the patch's layout 0x7f030005 and logs "getLayout succeed id
						// 7f030001".
						int resId = (Integer)param.args[0];
						if (mReplacementMap.containsKey(resId)) {
							try {
							param.setResult(mRepResources.getLayout(mReplacementMap.get(resId)));
							Log.d("respatch", "getLayout succeed id "+Integer.toHexString(resId));
							}
							catch (Resources.NotFoundException e) {
								Log.d("respatch", "getLayout failed id "+Integer.toHexString(resId));
							}
						}
					}
			
		});

		XposedBridge.findAndHookMethod(Resources.class, "getDrawable",
				Integer.TYPE, new XC_MethodHook() {

					@Override
					protected void beforeHookedMethod(MethodHookParam param)
							throws Throwable {
						int resId = (Integer)param.args[0];
						if (mReplacementMap.containsKey(resId)) {
							try {
								param.setResult(mRepResources.getDrawable(mReplacementMap.get(resId)));
								Log.d("respatch", "getDrawable succeed id "+Integer.toHexString(resId));
							}
							catch (Resources.NotFoundException e) {
								Log.d("respatch", "getDrawable failed id "+Integer.toHexString(resId));
							}
						}
					}
			
		});
		
		XposedBridge.findAndHookMethod(Resources.class, "getColor",
				Integer.TYPE, new XC_MethodHook() {

					@Override
					protected void beforeHookedMethod(MethodHookParam param)
							throws Throwable {
						int resId = (Integer)param.args[0];
						if (mReplacementMap.containsKey(resId)) {
							try {
								param.setResult(mRepResources.getColor(mReplacementMap.get(resId)));
								Log.d("respatch", "getColor succeed id "+Integer.toHexString(resId));
							}
							catch (Resources.NotFoundException e) {
								Log.d("respatch", "getColor failed id "+Integer.toHexString(resId));
							}
						}
					}
			
		});

		XposedBridge.findAndHookMethod(Resources.class, "getColorStateList",
				Integer.TYPE, new XC_MethodHook() {

					@Override
					protected void beforeHookedMethod(MethodHookParam param)
							throws Throwable {
						int resId = (Integer)param.args[0];
						if (mReplacementMap.containsKey(resId)) {
							try {
								param.setResult(mRepResources.getColorStateList(mReplacementMap.get(resId)));
								Log.d("respatch", "getColorStateList succeed id "+Integer.toHexString(resId));
							}
							catch (Resources.NotFoundException e) {
								Log.d("respatch", "getColorStateList failed id "+Integer.toHexString(resId));
							}
						}
					}
			
		});

		// MIUI overrides getText in its own Resources subclass, so hook that class there
		XposedBridge.findAndHookMethod(IsMiui ? MiuiResources : Resources.class, "getText",
				Integer.TYPE, new XC_MethodHook() {

					@Override
					protected void beforeHookedMethod(MethodHookParam param)
							throws Throwable {
						int resId = (Integer)param.args[0];
						if (mReplacementMap.containsKey(resId)) {
							try {
								param.setResult(mRepResources.getText(mReplacementMap.get(resId)));
								Log.d("respatch", "getText succeed id "+Integer.toHexString(resId));
							}
							catch (Resources.NotFoundException e) {
								Log.d("respatch", "getText failed id "+Integer.toHexString(resId));
							}
						}
					}
			
		});

		// The patch is asked with the caller's default, and its answer is used only when it
		// differs from that default, so a string missing from the patch falls back to the app's
		// own lookup instead of returning the default. No catch is needed since this overload
		// returns the default rather than throwing.
		XposedBridge.findAndHookMethod(IsMiui ? MiuiResources : Resources.class, "getText",
				Integer.TYPE, CharSequence.class,new XC_MethodHook() {

					@Override
					protected void beforeHookedMethod(MethodHookParam param)
							throws Throwable {
						int resId = (Integer)param.args[0];
						if (mReplacementMap.containsKey(resId)) {
							CharSequence defValue = (CharSequence)param.args[1];
							CharSequence ret = mRepResources.getText(mReplacementMap.get(resId), defValue);
							if (!ret.equals(defValue)) {
								param.setResult(ret);
							}
						}
					}
			
		});

	}
	
	/**
	 * Hooks stay installed and mRepResources is kept; with an empty map every containsKey misses
	 * and all lookups reach the original getters.
	 */
	public static void unreplaceRes() {
		mReplacementMap.clear();
	}
	
	
	/**
	 * TypedArray is how styled attributes and inflated XML read values, so these hooks make
	 * references to mapped ids inside app XML resolve to the patch as well.
	 */
	public static void hookTypedArray() {
		
		
		// Never changes the result; it only logs when the resolved id is a mapped one.
		XposedBridge.findAndHookMethod(TypedArray.class, "getResourceId",
				Integer.TYPE, Integer.TYPE, new XC_MethodHook() {

					@Override
					protected void afterHookedMethod(MethodHookParam param)
							throws Throwable {
						
						// Runs after the original, so the value may be the caller's default. A
						// mapped id stays the app's id, since callers resolve it through the app's
						// Resources, whose hooks redirect it.
						int resId = (Integer)param.getResult();
						if (mReplacementMap.containsKey(resId)) {
							Log.d("respatch", "getResourceId = "+Integer.toHexString(resId));
						}	
						
					}
			
		});
		
		// The original runs and applies the caller's default whenever the id is unmapped. An
		// attribute holding a literal value rather than a reference gives 0, so a map key of 0
		// would redirect such literals too. Example: index 2 referencing 0x7f060010 mapped to
		// 0x7f060020 returns the patch color 0x7f060020.
		XposedBridge.findAndHookMethod(TypedArray.class, "getColor",
				Integer.TYPE, Integer.TYPE, new XC_MethodHook() {

					@Override
					protected void beforeHookedMethod(MethodHookParam param)
							throws Throwable {
						
						TypedArray array = (TypedArray)param.thisObject;
						
						// This call goes through the getResourceId hook installed above, which
						// leaves the app's id, so a mapped id is looked up in the map here. A
						// result of 0 means the attribute holds no reference.
						final int resourceId = array.getResourceId((Integer)param.args[0], 0);
						Log.d("respatch", "getColor id = "+Integer.toHexString(resourceId));
						if (mReplacementMap.containsKey(resourceId)) {
							try {
								param.setResult(mRepResources.getColor(mReplacementMap.get(resourceId)));
							}
							catch (Resources.NotFoundException e) {
								Log.d("respatch", "getColor failed id = "+Integer.toHexString(resourceId));

							}
						}
						
					}
			
		});

		// Same lookup as the getColor hook above; this overload has no default, so an unmapped or
		// unreferenced attribute goes to the original.
		XposedBridge.findAndHookMethod(TypedArray.class, "getColorStateList",
				Integer.TYPE, new XC_MethodHook() {

					@Override
					protected void beforeHookedMethod(MethodHookParam param)
							throws Throwable {
						
						TypedArray array = (TypedArray)param.thisObject;
						
						final int resourceId = array.getResourceId((Integer)param.args[0], 0);
						Log.d("respatch", "getColorStateList id = "+Integer.toHexString(resourceId));
						if (mReplacementMap.containsKey(resourceId)) {
							try {
								param.setResult(mRepResources.getColorStateList(mReplacementMap.get(resourceId)));
							}
							catch (Resources.NotFoundException e) {
								Log.d("respatch", "getColorStateList failed id = "+Integer.toHexString(resourceId));
							}
							
						}
						
					}
			
		});

		// Same lookup as the hooks above, returning the patch drawable for a mapped reference.
		XposedBridge.findAndHookMethod(TypedArray.class, "getDrawable",
				Integer.TYPE, new XC_MethodHook() {

					@Override
					protected void beforeHookedMethod(MethodHookParam param)
							throws Throwable {
						
						TypedArray array = (TypedArray)param.thisObject;
						
						final int resourceId = array.getResourceId((Integer)param.args[0], 0);
						Log.d("respatch", "getDrawable id = "+Integer.toHexString(resourceId));
						if (mReplacementMap.containsKey(resourceId)) {
							try {
								param.setResult(mRepResources.getDrawable(mReplacementMap.get(resourceId)));
							}
							catch (Resources.NotFoundException e) {
								Log.d("respatch", "getDrawable failed id = "+Integer.toHexString(resourceId));
							}
							
						}
						
					}
			
		});

		// Same lookup; a mapped string reference is read from the patch with getString, and a
		// missing one is logged and left to the original.
		XposedBridge.findAndHookMethod(TypedArray.class, "getString",
				Integer.TYPE, new XC_MethodHook() {

					@Override
					protected void beforeHookedMethod(MethodHookParam param)
							throws Throwable {
						
						TypedArray array = (TypedArray)param.thisObject;
						
						final int resourceId = array.getResourceId((Integer)param.args[0], 0);
						Log.d("respatch", "getString id = "+Integer.toHexString(resourceId));
						if (mReplacementMap.containsKey(resourceId)) {
							try {
								param.setResult(mRepResources.getString(mReplacementMap.get(resourceId)));
							}
							catch (Resources.NotFoundException e) {
								Log.d("respatch", "getString failed id = "+Integer.toHexString(resourceId));

							}
							
						}
						
					}
			
		});

		// Same lookup, returning the styled CharSequence from the patch rather than a plain
		// string.
		XposedBridge.findAndHookMethod(TypedArray.class, "getText",
				Integer.TYPE, new XC_MethodHook() {

					@Override
					protected void beforeHookedMethod(MethodHookParam param)
							throws Throwable {
						
						TypedArray array = (TypedArray)param.thisObject;
						
						final int resourceId = array.getResourceId((Integer)param.args[0], 0);
						Log.d("respatch", "getText id = "+Integer.toHexString(resourceId));
						if (mReplacementMap.containsKey(resourceId)) {
							try {
								param.setResult(mRepResources.getText(mReplacementMap.get(resourceId)));
							}
							catch (Resources.NotFoundException e) {
								Log.d("respatch", "getText failed id = "+Integer.toHexString(resourceId));

							}
							
						}
						
					}
			
		});

		// Same lookup for array references; the patch array replaces the whole result, not single
		// items.
		XposedBridge.findAndHookMethod(TypedArray.class, "getTextArray",
				Integer.TYPE, new XC_MethodHook() {

					@Override
					protected void beforeHookedMethod(MethodHookParam param)
							throws Throwable {
						
						TypedArray array = (TypedArray)param.thisObject;
						
						final int resourceId = array.getResourceId((Integer)param.args[0], 0);
						Log.d("respatch", "getTextArray id = "+Integer.toHexString(resourceId));
						if (mReplacementMap.containsKey(resourceId)) {
							try {
								param.setResult(mRepResources.getTextArray(mReplacementMap.get(resourceId)));
							}
							catch (Resources.NotFoundException e) {
								Log.d("respatch", "getTextArray failed id = "+Integer.toHexString(resourceId));

							}
							
						}
						
					}
			
		});
		
	}
}
