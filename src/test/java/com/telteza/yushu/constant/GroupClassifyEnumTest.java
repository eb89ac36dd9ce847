package com.telteza.yushu.constant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.telteza.yushu.chat.MessageTypeEnum;

import org.junit.Test;

public class GroupClassifyEnumTest {

    /** Group types 1-5 have names and others throw; message type codes map to their kinds, unknown ones to null. */
    @Test
    public void codesMapToTheirKinds() {
        assertEquals("宿舍", GroupClassifyEnum.codeOf(1));
        assertEquals("兴趣爱好", GroupClassifyEnum.codeOf(5));
        assertThrows(RuntimeException.class, () -> GroupClassifyEnum.codeOf(0));
        assertThrows(RuntimeException.class, () -> GroupClassifyEnum.codeOf(6));

        assertEquals(MessageTypeEnum.HANDSHAKE, MessageTypeEnum.getEnum(1001));
        assertEquals(MessageTypeEnum.AGREE_GROUP, MessageTypeEnum.getEnum(3003));
        assertNull(MessageTypeEnum.getEnum(2005));
    }
}
