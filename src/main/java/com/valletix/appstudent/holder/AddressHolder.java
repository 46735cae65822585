/*
 * Wraps one InetAddress, set at construction and read back through getAddress, with no setter.
 */
package com.valletix.appstudent.holder;

import java.net.InetAddress;

public class AddressHolder {

    private InetAddress address;

    public AddressHolder(InetAddress address) {
        this.address = address;
    }

    public InetAddress getAddress() {
        return address;
    }
}
