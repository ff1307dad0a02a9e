package com.bm.sc.bebasbayar.iface;

public interface EntryPoinInterface {
    /**
     * open reset pin / receipt pin fragment
     */
    public void openResetFragment();

    /**
     * fill in the registration detail
     */
    public void setRegistrationDetail(String email, String name);
}
