/*
 * Reorders camera frames in YUV 4:2:0 layouts so that each source column, read from bottom to top,
 * becomes an output row, which turns a width by height frame into height by width. The NV21
 * methods copy the Y plane and then the interleaved chroma pairs two bytes at a time. The planar
 * method writes both chroma planes and exchanges their positions.
 */
package com.taobao.av.util;

public class FrameUtil {
	public static byte[] NV21Rotate90(byte[] src, int width, int height) {
		byte[] des = new byte[src.length];
		int k = 0;

		int temp = width * (height - 1);
		// 1
		for (int i = 0; i < width; i++) {
			int pos = temp + i;
			for (int j = height - 1; j >= 0; j--) {
				des[k++] = src[pos];
				pos -= width;
			}
		}

		// 2
		int wh = width * height;
		// Chroma has height/2 rows of width bytes, and each VU pair covers two pixels, so pairs
		// are copied together with i stepping by 2. Example 4x4: chroma starts at 16 and its last
		// row at 16+4*1 = 20.
		int tempHeight = (height >> 1) - 1;
		temp = wh + width * tempHeight;
		for (int i = 0; i < width; i += 2) {
			int pos = temp + i;
			for (int j = tempHeight; j >= 0; j--) {
				des[k++] = src[pos];
				des[k++] = src[pos + 1];
				pos -= width;
			}
		}
		return des;
	}
	public static byte[] NV21Rotate270(byte[] src, int width, int height) {
		byte[] des = new byte[src.length];
		int k = 0;

		int temp = width * (height - 1);
		// 1
		for (int i = width - 1; i >= 0; i--) {
			int pos = temp + i;
			for (int j = height - 1; j >= 0; j--) {
				des[k++] = src[pos];
				pos -= width;
			}
		}

		// 2
		int wh = width * height;
		int tempHeight = (height >> 1) - 1;
		temp = wh + width * tempHeight;
		for (int i = width - 2; i>=0 ; i -= 2) {
			int pos = temp + i;
			for (int j = tempHeight; j >= 0; j--) {
				des[k++] = src[pos];
				des[k++] = src[pos + 1];
				pos -= width;
			}
		}
		return des;
	}

	/**
	 * rotate90 and change u v to v u
	 * 
	 * 前wh 个位置, 按照*从下到上,从左到右*方式, 依次填充 每wh/4 (U和V交替) 个位置, 也按照*从下到上,从左到右*方式,
	 * 依次填充
	 */
	public void YUV420pR90AndCuv(byte[] src, byte[] des, int width, int height) {
		int k = 0;
		// y旋转
		for (int i = 0; i < width; i++) {
			int temp = width * (height - 1) + i;
			for (int j = height - 1; j >= 0; j--) {
				des[k] = src[temp];
				k++;
				temp -= width;
			}
		}
		// u和v，用同一个计算offset

		int wh1 = width * height;
		// wh2 is where the second chroma plane starts, at 5/4 of the Y size, and deta is one
		// chroma plane's size. Example 4x4: the planes start at 16 and 20 and hold 4 bytes each.
		int wh2 = wh1 * 5 >> 2;
		int deta = wh1 >> 2;

		// 注意又把width 当成了height 用，因为数据是4:2:0的
		int tempwidth = width >> 1;
		int tempheight = (height >> 1) - 1;
		int tempwh = tempwidth * tempheight;
		int tempwh1 = wh1 + tempwh;
		int tempwh2 = wh2 + tempwh;
		int m = 0;
		int n = 0;
		// u, v处理： u: wh1 ~ wh2, 间隔为1。 v : wh2 ~ wh1*3/2, 间隔为1
		for (int i = 0; i < tempwidth; i++) {
			m = tempwh2 + i;
			n = tempwh1 + i;
			for (int j = tempheight; j >= 0; j--) {
				des[k] = src[m];
				des[k + deta] = src[n];
				m -= tempwidth;
				n -= tempwidth;
				k += 1;
			}
		}
	}

}
