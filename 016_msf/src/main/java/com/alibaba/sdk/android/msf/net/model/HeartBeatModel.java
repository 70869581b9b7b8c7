/*
 * Lazily built single instance that forwards each heartbeat request to an IHeartBeat delegate. The
 * constructor installs HeartBeatTopImp by default. setIheartbeat can swap in another
 * implementation, and hearBeat always uses whichever delegate is current.
 */
package com.alibaba.sdk.android.msf.net.model;

import com.alibaba.sdk.android.msf.dto.HeartBeatRequestDTO;
import com.alibaba.sdk.android.msf.dto.HeartBeatResponseDTO;
import com.alibaba.sdk.android.msf.dto.ResultSdk;
import com.alibaba.sdk.android.msf.net.IHeartBeat;
import com.alibaba.sdk.android.msf.net.top.HeartBeatTopImp;

public class HeartBeatModel implements IHeartBeat{

	
	private static HeartBeatModel instance;

    private IHeartBeat iheartbeat;
    
    private HeartBeatModel() {
        this.initTop();
    }

    /**
     * Builds the instance on the first call and returns the same object afterwards.
     */
    public static HeartBeatModel getInstance() {

        if (null == instance)
            instance = new HeartBeatModel();

        return instance;

    }
    

    /**
     * Assigns the default only when no delegate exists, so calling it again keeps one set through
     * setIheartbeat.
     */
    public void initTop() {

        if (null == iheartbeat)
        	iheartbeat = new HeartBeatTopImp();

    }

	public IHeartBeat getIheartbeat() {
		return iheartbeat;
	}

	public void setIheartbeat(IHeartBeat iheartbeat) {
		this.iheartbeat = iheartbeat;
	}

	@Override
	public ResultSdk<HeartBeatResponseDTO> hearBeat(HeartBeatRequestDTO req) {
		return this.iheartbeat.hearBeat(req);
	}
    
    
}
