/* Stand-in for the mtop SDK's file upload: the upload listener. */
package mtopsdk.mtop.upload;

import mtopsdk.mtop.upload.domain.UploadFileInfo;

public interface FileUploadBaseListener {

    void onStart();

    void onProgress(int progress);

    void onFinish(UploadFileInfo fileInfo, String url);

    void onFinish(String url);

    void onError(String errorCode, String errorMsg, String detail);

    void onError(String errorCode, String errorMsg);
}
