/*
 * Integer codes that tell a personal account apart from a group account.
 */
package com.telteza.yushu.constant;

public interface AccountType {

    int PERSONAL = 1;

    int GROUP = 2;
}
