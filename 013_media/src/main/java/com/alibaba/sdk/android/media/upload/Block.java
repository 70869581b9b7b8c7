/*
 * Describes one slice of a multipart upload and converts slices to and from a file layout and
 * JSON. getBlocks(File, long) cuts a file into consecutive numbered slices, putBlocks writes each
 * slice's offset, size, eTag, part number and state into a JSON object under "Blocks", and
 * getBlocks(JSONObject) rebuilds slices from that form. The upload code changes state, eTag, data
 * and md5 in place while a slice is sent, and only the fields written by getJson survive the round
 * trip.
 */
package com.alibaba.sdk.android.media.upload;

import com.alibaba.sdk.android.media.utils.MediaLog;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Block 表示一个上传切片
 */
final class Block implements Key {
    long offset; //偏移量
    long size; //大小
    String eTag; // eTag
    int partNumber; // 片id
    /**
     * Holds one of the four constants below; the upload code sets it to UPLOADING before sending,
     * then to SUCCESS or FAIL, and marks unfinished slices CANCLE when another slice fails.
     */
    int state; //0--fail  1--uploading  2--success  3 -- cancle
    String md5;
    /**
     * Slice bytes are read lazily from the file and cached here; they are dropped after a
     * successful send and never written to JSON.
     */
    byte[] data;
    long sendBytes = 0;

    static final int FAIL = 0;
    static final int UPLOADING = 1;
    static final int SUCCESS = 2;
    static final int CANCLE = 3;


    /**
     * Rounds the slice count up so the last slice takes the remainder: a 250-byte file with
     * blockSize 100 gives three slices at offsets 0, 100 and 200, with sizes 100, 100 and 50 and
     * part numbers 1 to 3. A zero blockSize throws inside the try and yields null, and an empty
     * file yields an empty array.
     */
    static Block[] getBlocks(File file, long blockSize) {
        Block[] blocks = null;
        try {
            long fileLength = file.length();
            int blockNum = (int) (fileLength / blockSize);
            if (fileLength % blockSize != 0) {
                blockNum++;
            }
            blocks = new Block[blockNum];
            long lastBlockSize;
            for (int i = 0; i < blockNum; i++) {
                lastBlockSize = blockSize;
                if (i == (blockNum - 1)) {
                    lastBlockSize = fileLength - i * blockSize;
                }
                blocks[i] = new Block();
                blocks[i].offset = i * blockSize;
                blocks[i].size = lastBlockSize;
                blocks[i].partNumber = i + 1;
            }
        } catch (Exception e) {
            MediaLog.e("tag", "getBlocks  error:" + e.toString());
            MediaLog.printStack(e);
            return null;
        }
        return blocks;
    }

    /**
     * A missing "Blocks" key makes getJSONArray throw to the caller.
     */
    static Block[] getBlocks(JSONObject json) throws Exception {
        if (json == null) {
            return null;
        }
        Block[] blocks = null;
        JSONArray blocksJson = json.getJSONArray("Blocks");
        if (blocksJson != null) {
            int num = blocksJson.length();
            blocks = new Block[num];
            JSONObject bJson;
            for (int i = 0; i < num; i++) {
                bJson = (JSONObject) blocksJson.opt(i);
                blocks[i] = getBlock(bJson);
            }
        }
        return blocks;
    }

    private static Block getBlock(JSONObject json) throws Exception {
        Block block = new Block();
        block.eTag = json.optString("eTag");
        block.size = json.optLong("size");
        block.partNumber = json.optInt("partNumber");
        block.offset = json.optLong("offset");
        // Only a saved SUCCESS is kept; any other saved state comes back as FAIL, so the slice is
        // sent again after a resume.
        block.state = (json.optInt("state") == SUCCESS) ? SUCCESS : FAIL;
        return block;
    }

    /**
     * Leaves json untouched for a null or empty array; a failure while building the array is
     * logged and swallowed.
     */
    static void putBlocks(JSONObject json, Block[] blocks) {
        if (blocks == null || blocks.length == 0) {
            return;
        }
        try {
            JSONArray jsonArray = new JSONArray();
            for (Block b : blocks) {
                jsonArray.put(getJson(b));
            }
            json.put("Blocks", jsonArray);
        } catch (Exception e) {
            MediaLog.e("tag", "Exception--:getJsonStr(...):" + e.toString());
        }
    }

    private static JSONObject getJson(Block block) throws Exception {
        JSONObject json = new JSONObject();
        json.put("offset", block.offset);
        json.put("size", block.size);
        json.put("eTag", block.eTag);
        json.put("partNumber", block.partNumber);
        json.put("state", block.state);
        return json;
    }
}
