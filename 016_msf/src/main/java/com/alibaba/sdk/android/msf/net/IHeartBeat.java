/*
 * Contract for sending one heartbeat and getting back the server's token, skills, rate and reset
 * flag.
 */
package com.alibaba.sdk.android.msf.net;

import com.alibaba.sdk.android.msf.dto.HeartBeatRequestDTO;
import com.alibaba.sdk.android.msf.dto.HeartBeatResponseDTO;
import com.alibaba.sdk.android.msf.dto.ResultSdk;

/**
 * 心跳
 */
public interface IHeartBeat {

	ResultSdk<HeartBeatResponseDTO> hearBeat(HeartBeatRequestDTO req);
}
