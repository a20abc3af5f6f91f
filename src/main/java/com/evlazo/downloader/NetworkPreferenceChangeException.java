/*
 * Checked exception whose only state is the message passed to Exception.
 */
package com.evlazo.downloader;

public class NetworkPreferenceChangeException extends Exception {

    public  NetworkPreferenceChangeException(String msg){
        super(msg);
    }

}
