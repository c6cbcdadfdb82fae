/*
 * The three possible replies to an invitation: accept, decline or tentative.
 */
package biz.evvimex.middleware.model;

public enum InviteReplyVerb
{
    ACCEPT,
    DECLINE,
    TENTATIVE;
}
