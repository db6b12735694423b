package com.mylhyl.acp;

import java.util.List;

/**
 * Stand-in for the runtime-permission library's answer to a request.
 */
public interface AcpListener {
    void onGranted();

    void onDenied(List<String> permissions);
}
