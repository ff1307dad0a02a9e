/*
 * Describes the two kinds of selling-tag listing, products and suppliers, each with a view-type
 * name, an API path and a page limit of 20. A caller picks the constant through getTagViewType,
 * sends the request built by getApi_message to getApi_path, then hands the returned JSON rows to
 * processData, which turns each row into an entity for the list.
 */
package com.bm.sc.bebasbayar.helper;

import com.bm.sc.bebasbayar.adapter.entity.SupplierEntity;
import com.bm.sc.bebasbayar.adapter.entity.SupplierProductEntity;
import com.bm.sc.bebasbayar.message.api.APIMessageWrapper;
import com.bm.sc.util.common.Var;

import java.util.ArrayList;
import java.util.HashMap;

public enum SellingTagViewType {
    TagProduct("product","booksale/product",20){
        @Override
        public APIMessageWrapper getApi_message(String id_tag) {
            APIMessageWrapper apiMessage = new APIMessageWrapper();
            apiMessage.setItem("tipe",id_tag);
            apiMessage.setItem("limit",getLimit());
            apiMessage.setItem("offset",0);
            apiMessage.setItem("q","");
            apiMessage.setItem("sort","");
            return apiMessage;
        }

        @Override
        public ArrayList processData(ArrayList<HashMap<String, Object>> arrJSON, String sourceId) {
            ArrayList arrData = new ArrayList<>();
            // One SupplierProductEntity per row, in row order; an empty input list gives an empty
            // result. Missing fields take the defaults passed to Var: empty string, 0 or 0.0.
            for(HashMap<String,Object> jsonData: arrJSON) {
                SupplierProductEntity sle = new SupplierProductEntity(Var.toString(jsonData.get("productId"),""));
                sle.setMemberId(Var.toString(jsonData.get("memberId"),""));
                // The Java literal "\\\\" is a regex for a single backslash, so every backslash is
                // removed from the product name.
                sle.setProductName(Var.toString(jsonData.get("productName"),"").replaceAll("\\\\",""));
                sle.setProductImage(Var.toString(jsonData.get("productImage"),""));
                sle.setStoreName(Var.toString(jsonData.get("storeName"),""));
                sle.setProductQty(Var.toInt(jsonData.get("productQty"),0));
                // A missing productSkipQty defaults to 1, so the flag is true unless the row
                // carries some other value.
                sle.setProductSkipQty(Var.toInt(jsonData.get("productSkipQty"),1)==1);
                sle.setGroupName(Var.toString(jsonData.get("groupName"),""));
                // Price fields come from the nested productPrice map rather than the top-level
                // row.
                HashMap hsh = Var.toHashMap(jsonData.get("productPrice"));
                sle.setAddedFeePrice(Var.toDouble(hsh.get("addedFeePrice"), 0.0));
                sle.setOriginalPrice(Var.toDouble(hsh.get("originalPrice"), 0.0));
                sle.setDiscountedPrice(Var.toDouble(hsh.get("discountedPrice"), 0.0));
                sle.setCashback(Var.toDouble(hsh.get("cashback"), 0.0));
                sle.setSourceid(sourceId);
                arrData.add(sle);
            }
            return arrData;
        }
    },
    TagSupplier("supplier","booksale/supplier",20){
        @Override
        public APIMessageWrapper getApi_message(String id_tag) {
            APIMessageWrapper apiMessage = new APIMessageWrapper();
            apiMessage.setItem("tipe",id_tag);
            apiMessage.setItem("limit",getLimit());
            apiMessage.setItem("offset",0);
            return apiMessage;
        }

        @Override
        public ArrayList processData(ArrayList<HashMap<String, Object>> arrJSON, String sourceId) {
            ArrayList arrData = new ArrayList<>();
            // Builds one SupplierEntity per row keyed by groupId, with the row's tipe stored as
            // its tag ID.
            for(HashMap<String,Object> jsonData: arrJSON) {
                SupplierEntity sle = new SupplierEntity(Var.toString(jsonData.get("groupId"),""));
                sle.setSupplierCommodity(Var.toString(jsonData.get("groupName"),""));
                sle.setSupplierName(Var.toString(jsonData.get("memberName"),""));
                sle.setProductCount(Var.toInt(jsonData.get("productCount"), 0));
                sle.setSupplierUrl(Var.toString(jsonData.get("imageLogo"),""));
                sle.setSupplierBanner(Var.toString(jsonData.get("imageBanner"), ""));
                sle.setSupplierTagID(Var.toString(jsonData.get("tipe"), ""));
                arrData.add(sle);
            }
            return arrData;
        }
    };

    /**
     * Each constant supplies its own request body and row mapping through these two abstract
     * methods.
     */
    public abstract APIMessageWrapper getApi_message(String id_tag);
    public abstract ArrayList processData(ArrayList<HashMap<String,Object>> arrJSON,String sourceId);
    SellingTagViewType(String view_type_name,String api_path, int limit) {
        this.view_type_name = view_type_name;
        this.api_path = api_path;
        this.limit = limit;
    }

    private final String view_type_name;
    private final String api_path;

    public String getView_type_name() {
        return view_type_name;
    }

    public String getApi_path() {
        return api_path;
    }
    /**
     * Matches view_type_name ignoring case, so "Supplier" gives TagSupplier; returns null when no
     * name matches, including when type is null.
     */
    public static SellingTagViewType getTagViewType(String type){
        for(SellingTagViewType tagViewType:SellingTagViewType.values()){
            if(tagViewType.getView_type_name().equalsIgnoreCase(type)){
                return tagViewType;
            }
        }
        return null;
    }

    private final int limit;

    public int getLimit() {
        return limit;
    }
}
