/*
 * Stand-in for the OAID library's callback, which is served only from a repository that can't be
 * reached here.
 */
package com.github.gzuliyujiang.oaid;

public interface IRegisterCallback {
    void onComplete(String clientId, Exception error);
}
