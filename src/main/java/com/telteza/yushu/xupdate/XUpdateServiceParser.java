/*
 * Turns the update server's JSON reply into an XUpdate UpdateEntity, marking an update only when
 * the reply carries a 200 status and a data object.
 */
package com.telteza.yushu.xupdate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.xuexiang.xupdate.entity.UpdateEntity;
import com.xuexiang.xupdate.proxy.IUpdateParser;

/**
 * 解析 /version 的返回：{"status":"200","data":{"versionCode":2,"versionName":"1.1.0",
 * "updateContent":"…","downloadUrl":"…"}}。status 为 200 且有 data 时视为有更新。
 */
public class XUpdateServiceParser implements IUpdateParser {

    @Override
    public UpdateEntity parseJson(String json) throws Exception {
        JSONObject result = JSON.parseObject(json);
        UpdateEntity entity = new UpdateEntity();
        // A null or empty body parses to null and is reported as no update; malformed JSON still
        // throws from parseObject.
        if (result == null) {
            entity.setHasUpdate(false);
            return entity;
        }
        JSONObject data = result.getJSONObject("data");
        if ("200".equals(result.getString("status")) && data != null) {
            entity.setHasUpdate(true);
            Integer versionCode = data.getInteger("versionCode");
            // A missing versionCode becomes 0; the other fields are copied as given and may be
            // null.
            entity.setVersionCode(versionCode == null ? 0 : versionCode);
            entity.setVersionName(data.getString("versionName"));
            entity.setUpdateContent(data.getString("updateContent"));
            entity.setDownloadUrl(data.getString("downloadUrl"));
        } else {
            entity.setHasUpdate(false);
        }
        return entity;
    }
}
