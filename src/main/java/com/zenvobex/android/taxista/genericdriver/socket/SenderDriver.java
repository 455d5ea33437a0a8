/*
 * Sender that matches a credentials profile when the profile's id equals this sender's name.
 */
package com.zenvobex.android.taxista.genericdriver.socket;

import com.zenvobex.android.model.driver.Credentials;

public class SenderDriver extends Sender {

    public SenderDriver(String name, String id) {
        super(name, id);
    }

    @Override
    public boolean is(Credentials profile) {
        return profile.id.equals(getName());
    }
}
