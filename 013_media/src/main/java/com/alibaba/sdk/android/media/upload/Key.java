package com.alibaba.sdk.android.media.upload;

/**
 * Request key
 */
public
interface Key {
	
	/** Common **/
	public static final String MESSAGE = "message";
	public static final String TOKEN = "token";
	public static final String TOKEN_EXPIRED = "expiration";//The uploaded token expiration time
	
	/** Block**/
	public static final String BLOCK_ETAG = "eTag";//The uploaded part eTag
	/**
	 * Same string as BLOCK_PARTNUMBER. This one names the field in the complete request's parts
	 * list, and the other names the upload form field and the resume record field. Renaming only
	 * one splits them.
	 */
	public static final String BLOCK_PARNUMBER = "partNumber";//The uploaded part number
	public static final String BLOCK_PARTS = "parts"; // The eTag list of all the uploaded parts
	
	public static final String UPLOAD_ID = "uploadId"; // The upload id
	/**
	 * "id" is read from the init response and sent back with every later block, complete and
	 * cancel request.
	 */
	public static final String UPLOAD_UNIQUE_ID = "id"; // The unique id of the upload

	/** 分片上传**/
	public static final String MD5 = "md5";//The content MD5
	public static final String SIZE = "size";//The uploaded part size
	public static final String CONTENT = "content";//The uploaded part content

	/** ResponseParser**/
	public static final String DIR = "dir";
	public static final String NAME = "name";
	public static final String URL = "url";
	public static final String REQUEST_ID = "requestId";
	
	public static final String URI = "uri";
	public static final String MIME_TYPE = "mimeType";
	public static final String IS_IMAGE = "isImage";
	public static final String FILE_MODIFIED = "fileModified";
	public static final String FILE_SIZE = "fileSize";
	public static final String RETURN_BODY = "returnBody";//Custom return body
	public static final String CUSTOM_BODY = "customBody";//Custom in response body
	public static final String NAMESPACE = "namespace";
	public static final String MIMELIMIT = "mimeLimit";//Types of documents to upload
	public static final String SIZELIMIT = "sizeLimit";//The size limit of file
	public static final String CALLBACKURL = "callbackUrl";
	public static final String CALLBACKBODY = "callbackBody";
	public static final String CALLBACKBODYTYPE = "callbackBodyType";
	public static final String CALLBACKHOST = "callbackHost";
	public static final String META = "meta-";
	public static final String VAR = "var-";
	public static final String TAG = "tag";
	
	public static final String CHECKMD5 = "checkMd5sum";
	
	public static final String FILEPATH = "filePath";
	
	/** Blocks **/
	public static final String BLOCKSIZE = "blockSize";
	
	/** Sts **/
	public static final String AK_TOKEN = "akToken";
	
	/** sid **/
	public static final String SID_POLICY = "sidPolicy";
	
	/** block **/
	public static final String BLOCK_BLOCKS = "Blocks";
	public static final String BLOCK_PARTNUMBER = "partNumber";
	public static final String BLOCK_OFFSET = "offset";
	/**
	 * Stores Block's int states. On restore only SUCCESS is kept.
	 */
	public static final String BLOCK_STATE = "state";
	/**
	 * Same string as SIZE. This one is used in the resume record, and SIZE in the upload form.
	 */
	public static final String BLOCK_SIZE = "size";
}
