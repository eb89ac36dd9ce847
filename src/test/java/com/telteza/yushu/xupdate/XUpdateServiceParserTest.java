package com.telteza.yushu.xupdate;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class XUpdateServiceParserTest {

    /** No update without data, with an error status, or from an empty body. */
    @Test
    public void onlyASuccessWithDataOffersAnUpdate() throws Exception {
        XUpdateServiceParser parser = new XUpdateServiceParser();
        assertFalse(parser.parseJson("{\"status\":\"200\",\"msg\":\"ok\"}").isHasUpdate());
        assertFalse(parser.parseJson("{\"status\":\"500\",\"msg\":\"维护中\",\"data\":{\"versionCode\":9}}").isHasUpdate());
        assertFalse(parser.parseJson("").isHasUpdate());
    }
}
