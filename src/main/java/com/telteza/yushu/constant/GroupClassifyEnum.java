/*
 * Group categories with numeric codes 1 to 5 and display names; codeOf turns a stored code into
 * its name.
 */
package com.telteza.yushu.constant;

public enum GroupClassifyEnum {
    dorms(1, "宿舍"),
    classes(2, "班级"),
    union(3, "学生会"),
    corporation(4, "社团"),
    interest(5, "兴趣爱好");
    private final Integer value;
    private final String name;

    GroupClassifyEnum(Integer value, String name) {
        this.value = value;
        this.name = name;
    }

    public Integer getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /**
     * A code outside 1 to 5 throws a RuntimeException rather than returning null.
     */
    public static String codeOf(int code) {
        for (GroupClassifyEnum gce : GroupClassifyEnum.values()) {
            if (gce.getValue() == code) {
                return gce.getName();
            }
        }
        throw new RuntimeException("没有找到对应的枚举");
    }
}
