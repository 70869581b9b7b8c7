/*
 * Tracks a recording's video clips: onRecordStarted makes the given bean the capturing clip,
 * onRecordFrame updates its time, and onRecordPaused copies it into the finished list as READY and
 * clears it. The finished total is cached in _Duration and recomputed by updateDuration after list
 * changes, while getDuration adds the capturing clip's time on top. Clip creation and deletion go
 * to Listener objects, and time and state changes go to OnClipChangeListener objects, each in
 * registration order. onRecordFrame needs a prior onRecordStarted, since it writes to the
 * capturing clip.
 */
package com.taobao.av.ui.view.recordline;

import com.taobao.av.util.FileUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * To list and to manipulate the video clip list. Finished clips are kept in a list,
 * while the clip being captured is tracked separately until recording pauses.
 */
public class ClipManager {

	

	/**
	 * Threshold in videoTimes units for isLastClipMinTime and isReachJumpTime; both compare with
	 * <=, so exactly 200 counts.
	 */
	private final int MinTime = 200;
	private final ArrayList<OnClipChangeListener> _ClipChangeListenerList = new ArrayList<OnClipChangeListener>();
	
	public void addClipChangeListener(OnClipChangeListener listener) {
		this._ClipChangeListenerList.add(listener);
	}

	private final ArrayList<Listener> _ListenerList = new ArrayList<Listener>();
	public void addListener(Listener listener) {
		this._ListenerList.add(listener);
	}
	
	private final ArrayList<VideoBean> videos = new ArrayList<VideoBean>();
	private VideoBean _LastClip;
	private int _MaxDuration;
	private int _MinDuration;
	/**
	 * Sum of videoTimes over finished clips only; the capturing clip is added separately in
	 * getDuration.
	 */
	private long _Duration;
	
	public List<VideoBean> getClipList() {
		return this.videos;
	}
	
	/**
	 * Callback when record started
	 * @param vb the clip being captured
	 */
	public void onRecordStarted(VideoBean vb) {
		// The passed object itself is kept, so later onRecordFrame writes show up in the caller's
		// bean.
		this._LastClip = vb;
		this._LastClip.setState(VideoBean.State.CAPTURING);
		this.dispatchClipCreate(vb);
	}

	/**
	 * Callback when record start a new frame
	 * @param partTimes recorded time of the current clip
	 */
	public void onRecordFrame(long partTimes) {
		this._LastClip.videoTimes = partTimes;
		this.dispatchClipChange(this._LastClip);
	}
	
	/**
	 * Callback when record paused; the captured clip is added to the list
	 */
	public void onRecordPaused() {
		// Nothing is added when no clip is capturing or its time is negative; a time of 0 still
		// becomes a clip.
		if (this._LastClip == null || this._LastClip.videoTimes < 0)
			return;
		VideoBean vb = new VideoBean();
		vb.videoFile = this._LastClip.videoFile;
		vb.videoTimes = this._LastClip.videoTimes;
		vb.setState(VideoBean.State.READY);
		this.videos.add(vb);
		// Clearing drops the capturing time from getDuration, and updateDuration then moves it
		// into _Duration, so the total stays unchanged.
		this._LastClip = null;
		this.updateDuration();
		this.dispatchClipChange(vb);
	}

	public void setMaxDuration(int duration) {
		this._MaxDuration = duration;
	}
	
	public float getMaxDuration() {
		return this._MaxDuration;
	}
	
	public void setMinDuration(int duration) {
		this._MinDuration = duration;
	}
	
	public int getMinDuration() {
		return this._MinDuration;
	}
	
	public boolean isMinDurationReached() {
		return this.getDuration() >= this._MinDuration;
	}
	
	public boolean isMaxDurationReached() {
		return this.getDuration() >= this._MaxDuration;
	}

	public int getDuration() {
		// Example: finished clips of 1000 and 500 plus a capturing clip at 300 give 1800.
		return (int) (this._Duration + this.getLastClipDuration());
	}

	private long getLastClipDuration() {
		return this._LastClip == null ? 0 : this._LastClip.videoTimes;
	}
	
	private int getRemainingDuration() {		
		// Counts finished clips only; max 15000 with 14900 finished gives 100, and a total past
		// the maximum gives 0, not a negative.
		return Math.max((int)(this._MaxDuration-this._Duration), 0);
	}
	
	private void updateDuration() {
		long duration = 0;
		for (VideoBean item : this.videos)
			duration += item.videoTimes;
		this._Duration = duration;
	}

	public VideoBean[] getClipArray() {
		return this.videos.toArray(new VideoBean[0]);
	}
	
	/**
	 * @param ix [0, getClipCount())
	 */
	public VideoBean getClip(int ix) {
		// An index equal to the finished count returns the capturing clip, which is null when
		// nothing is capturing.
		if (ix == this.videos.size())
			return this._LastClip;
		return this.videos.get(ix);
	}

	public int getClipCount() {
		return this.videos.size() + (this._LastClip == null ? 0 : 1);
	}

	/**
	 * Only finished clips count, so a capturing clip alone still reads as empty.
	 */
	public boolean isEmpty() {
		return this.videos.isEmpty();
	}
	
	public boolean isUnEmpty() {
		return !this.videos.isEmpty();
	}
	
	public void removeLastClip() {
		if (this.videos.isEmpty())
			return;
		VideoBean last = this.videos.get(this.videos.size()-1);
		this.videos.remove(this.videos.size()-1);
		// Removes the clip's file as well as its entry, then tells Listener objects.
		FileUtils.deleteFile(last.videoFile);
		this.updateDuration();
		this.dispatchClipDelete(last);
	}
	
	private long getLastClipTime() {
		if (this.videos.isEmpty()) {
			// -1 marks an empty list so isLastClipMinTime can tell it apart from a zero-length
			// clip.
			return -1L;
		} else {
			VideoBean last = this.videos.get(this.videos.size()-1);
			return last.videoTimes;
		}
	}
	
	public void clear() {
		// Unlike removeLastClip, files stay, no listener is told and the capturing clip is kept.
		this.videos.clear();
		this.updateDuration();
	}

	private void dispatchClipDelete(VideoBean vb) {
		for (Listener l : this._ListenerList)
			l.onClipDelete(this, vb);
	}
	
	private void dispatchClipCreate(VideoBean vb) {
		for (Listener l : this._ListenerList)
			l.onClipCreate(this, vb);
	}
	
	private void dispatchClipChange(VideoBean vb) {
		for (OnClipChangeListener l : this._ClipChangeListenerList)
			l.onClipChange(this, vb);
	}
	
	public interface OnClipChangeListener {
		void onClipChange(ClipManager clipManager, VideoBean newClip);
	}
	
	public interface Listener {
		void onClipListChange(ClipManager clipManager);
		void onClipCreate(ClipManager clipManager, VideoBean videoBean);
		void onClipDelete(ClipManager clipManager, VideoBean videoBean);
	}

	public void setLastClipSelected(boolean value) {
		if (this.videos.isEmpty())
			return;
		VideoBean vb = this.videos.get(this.videos.size()-1);
		// Only the last finished clip changes state; earlier clips keep theirs.
		vb.setState(value ? VideoBean.State.SELECTED : VideoBean.State.READY);
		this.dispatchClipChange(vb);
	}
    
	public boolean isLastClipMinTime(){
		// True for a last finished clip of 0 to 200 inclusive; false when the list is empty.
		if(getLastClipTime() >= 0 && getLastClipTime() <= MinTime){
			return true;
		}else{
			return false;
		}
	} 
    
	public boolean isReachJumpTime(){
		// With max 15000, 14800 finished leaves 200, so true; 14799 leaves 201, so false.
		if(getRemainingDuration() <= MinTime){
			return true;
		}else{
			return false;
		}
	}

	

}
