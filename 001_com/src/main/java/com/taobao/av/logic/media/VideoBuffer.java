/*
 * Keeps camera frames in a fixed ring of three slots shared by the preview callback and the
 * recorder thread, with both access methods synchronized. setFrame overwrites the slot at index
 * and stamps it; getFrame hands out that slot only once it is stamped, then moves index on, so the
 * next copy goes to the following slot.
 */
package com.taobao.av.logic.media;

/**
 * Camera video buffer
 */
public class VideoBuffer {
	
	private final int ROW = 3;
	private VideoFrame[] _videoFrame;
	
	public class VideoFrame {
		public byte[] _frame;
		public long _frameTime;
		
		public VideoFrame(int width, int height) {
			// Sized at 12 bits per pixel (YUV 4:2:0): 640x480 gives 460800 bytes, and a longer
			// input to setFrame makes arraycopy throw.
			_frame = new byte[width * height * 3 / 2];
			_frameTime = 0;
		}
		public void cleanTime(){
			_frameTime = 0;
		}
	}
	public void cleanAllTime(){
		for(int i =0 ;i<ROW;i++){
			if(_videoFrame[i]!=null){
				_videoFrame[i]._frameTime = 0;
			}
		}
	}
	private int index=0;
		/**
		 * Allocate YUV video frame buffer
		 */
	public VideoBuffer(int width, int height) {
		if (_videoFrame == null) {
			_videoFrame = new VideoFrame[ROW];
			for (int i = 0; i < _videoFrame.length; i++)
				_videoFrame[i] = new VideoFrame(width, height);
		}
         index=0;
	}
	
	/**
	 * Copy a frame into the current slot and stamp it with the current time
	 */
	public synchronized void setFrame(byte[] frame){
		System.arraycopy(frame, 0, _videoFrame[index]._frame, 0, frame.length);
		_videoFrame[index]._frameTime = System.currentTimeMillis();
	}
	
	public synchronized VideoFrame getFrame() {
        if(_videoFrame[index]._frameTime == 0){
            return null;
        }
		int i = index;
		// Example: index 2 becomes 0, wrapping around the three slots.
		index = (index+1)%ROW;
		return _videoFrame[i];
	}
}
