/*
 * Holds one clip's file path, recorded time and display state, which starts as READY until
 * ClipManager changes it.
 */
package com.taobao.av.ui.view.recordline;

public class VideoBean {

	public String videoFile;
	public long videoTimes;
	public enum State {CAPTURING, READY, SELECTED}
	private State _State = State.READY;
	public State getState() {
		return _State;
	}
	public void setState(State state) {
		this._State = state;
	}
	@Override
	public String toString() {
		return "[videoFile:" + this.videoFile+",videoTimes:" + this.videoTimes+"]";
	}
}
