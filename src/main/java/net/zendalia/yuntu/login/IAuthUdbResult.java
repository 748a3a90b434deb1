/*
 * Callback that receives vip, vipEnd and level strings from an auth result.
 */
package net.zendalia.yuntu.login;

interface IAuthUdbResult {
    public void onResult(String vip, String vipEnd, String level);
}
