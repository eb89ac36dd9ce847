// Stand-in for Getui push (com.igexin.sdk.message.GTCmdMessage): a message handed to GTIntentService;
// this stand-in never sends one, so it carries nothing.
package com.igexin.sdk.message;

public class GTCmdMessage {
}
