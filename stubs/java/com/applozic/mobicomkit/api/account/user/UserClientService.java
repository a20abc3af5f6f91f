package com.applozic.mobicomkit.api.account.user;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for Applozic's UserClientService: the chat client's hold on the signed-in user. No
 * chat service is reached; logout clears what the client keeps on the device, its preferences.
 */
public class UserClientService {

    /**
     * The preferences the chat client keeps its user in.
     */
    public static final String PREFERENCES = "com.applozic.mobicomkit.user";

    private final Context context;

    public UserClientService(Context context) {
        this.context = context.getApplicationContext();
    }

    public void logout() {
        SharedPreferences preferences =
                context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        preferences.edit().clear().commit();
    }
}
