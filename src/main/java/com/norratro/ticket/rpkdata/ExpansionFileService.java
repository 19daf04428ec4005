/*
 * Download service subclass whose overrides return the key string and key bytes from
 * LicenseSourceHolder and the class name of ExpansionFileReceiver.
 */
package com.norratro.ticket.rpkdata;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;
import com.norratro.license.LicenseSourceHolder;

public class ExpansionFileService extends DownloaderService {
    // パブリックキー
    @Override
    public final String a() {
        return LicenseSourceHolder.getKey();
    }

    // Salt
    @Override
    public final byte[] b() {
        return LicenseSourceHolder.getKeyBytes();
    }

    @Override
    public final String c() {
        return ExpansionFileReceiver.class.getName();
    }
}
