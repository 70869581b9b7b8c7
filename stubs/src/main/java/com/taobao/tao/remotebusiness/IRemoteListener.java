/* Stand-in for the mtop SDK's remote business layer: the request listener. */
package com.taobao.tao.remotebusiness;

import mtopsdk.mtop.domain.BaseOutDo;
import mtopsdk.mtop.domain.MtopResponse;

public interface IRemoteListener {

    void onSuccess(int requestType, MtopResponse response, BaseOutDo outDo, Object context);

    void onError(int requestType, MtopResponse response, Object context);
}
