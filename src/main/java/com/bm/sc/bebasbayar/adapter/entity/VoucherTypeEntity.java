package com.bm.sc.bebasbayar.adapter.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of vouchers of one type (saldo or transaction), shown as one row with its vouchers.
 **/

public class VoucherTypeEntity {
    private final String code;
    private final String name;
    private final int size;
    private List<VoucherEntity> data = new ArrayList<>();

    public VoucherTypeEntity(String code, String name, int size) {
        this.code = code;
        this.name = name;
        this.size = size;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public int getSize() {
        return size;
    }

    public List<VoucherEntity> getData() {
        return data;
    }

    public void setData(ArrayList<VoucherEntity> data) {
        this.data = data;
    }
}
