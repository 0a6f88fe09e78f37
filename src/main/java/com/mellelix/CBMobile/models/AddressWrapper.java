/*
 * Holds either a billing or a shipping address in one flat Parcelable object, so it can be passed
 * between Android components, and converts back to the SDK's BillingAddress or ShippingAddress.
 * Each of the two typed constructors copies fields from an SDK object and records in addressType
 * which kind it came from. buildBillingAddress and buildShippingAddress rebuild SDK objects, both
 * going through buildAddress. writeToParcel and the Parcel constructor must handle the same fields
 * in the same order, because a Parcel carries values without field names.
 */
package com.mellelix.CBMobile.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenlenix.mcv2.paymentprovider.remote.models.Address;
import com.fenlenix.mcv2.paymentprovider.remote.models.BillingAddress;
import com.fenlenix.mcv2.paymentprovider.remote.models.ShippingAddress;

public class AddressWrapper implements Parcelable {

    /**
     * Written to the parcel through toString and read back with AddressType.fromString.
     * writeToParcel dereferences it, so it must be set before parcelling.
     */
    private AddressType addressType;
    private Boolean isDefault;
    private String alias;

    //shipping address fields
    private String name;
    private String phoneNr;
    /**
     * Holds the shipping id or the billing id, depending on which constructor filled it; each
     * build method writes it back as that object's own id.
     */
    private String addressTypeId;
    private Boolean masterpassVerified;

    //address fields
    private String addressId;
    private String city;
    private String country;
    private String countrySub;
    private String line1;
    private String line2;
    private String line3;
    private String zip;

    /**
     * Calls getAddress() once for each field, so the shipping address must carry a non-null
     * Address or this throws NullPointerException.
     */
    public AddressWrapper(ShippingAddress shippingAddress) {
        this.addressTypeId = shippingAddress.getShippingId();
        this.addressType = AddressType.ShippingAddress;
        this.alias = shippingAddress.getAlias();

        this.name = shippingAddress.getName();

        this.phoneNr = shippingAddress.getPhoneNr();

        this.isDefault = shippingAddress.isDefault();
        this.masterpassVerified = shippingAddress.getMasterpassVerified();
        this.addressId = shippingAddress.getAddress().getAddressId();

        this.city = shippingAddress.getAddress().getCity();
        this.country = shippingAddress.getAddress().getCountry();
        this.countrySub = shippingAddress.getAddress().getCountrySub();
        this.line1 = shippingAddress.getAddress().getLine1();
        this.line2 = shippingAddress.getAddress().getLine2();
        this.line3 = shippingAddress.getAddress().getLine3();
        this.zip = shippingAddress.getAddress().getZip();
    }

    /**
     * Copies no name, phone number or verification flag, so those stay null and are parcelled as
     * null.
     */
    public AddressWrapper(BillingAddress billingAddress) {
        this.addressTypeId = billingAddress.getBillingId();
        this.addressType = AddressType.BillingAddress;
        this.alias = billingAddress.getAlias();

        this.isDefault = billingAddress.isDefault();

        this.addressId = billingAddress.getAddress().getAddressId();
        this.city = billingAddress.getAddress().getCity();
        this.country = billingAddress.getAddress().getCountry();
        this.countrySub = billingAddress.getAddress().getCountrySub();
        this.line1 = billingAddress.getAddress().getLine1();
        this.line2 = billingAddress.getAddress().getLine2();
        this.line3 = billingAddress.getAddress().getLine3();
        this.zip = billingAddress.getAddress().getZip();
    }

    protected AddressWrapper(Parcel in) {
        // Reads the string that writeToParcel writes first; an unrecognised string leaves the type
        // null.
        addressType = AddressType.fromString(in.readString());
        byte tmpIsDefault = in.readByte();
        // Byte 0 means null, 1 means true and 2 means false, mirroring writeToParcel. For example,
        // a stored 2 gives false because 2 is not 1.
        isDefault = tmpIsDefault == 0 ? null : tmpIsDefault == 1;
        alias = in.readString();
        name = in.readString();
        phoneNr = in.readString();
        addressTypeId = in.readString();
        byte tmpMasterpassVerified = in.readByte();
        masterpassVerified = tmpMasterpassVerified == 0 ? null : tmpMasterpassVerified == 1;
        addressId = in.readString();
        city = in.readString();
        country = in.readString();
        countrySub = in.readString();
        line1 = in.readString();
        line2 = in.readString();
        line3 = in.readString();
        zip = in.readString();
    }

    /**
     * Android looks up this static CREATOR field to rebuild instances from a Parcel.
     */
    public static final Creator<AddressWrapper> CREATOR = new Creator<AddressWrapper>() {
        @Override
        public AddressWrapper createFromParcel(Parcel in) {
            return new AddressWrapper(in);
        }

        @Override
        public AddressWrapper[] newArray(int size) {
            return new AddressWrapper[size];
        }
    };

    /**
     * Leaves every field null, so setAddressType must be called before writeToParcel.
     */
    public AddressWrapper() {
    }

    public AddressType getAddressType() {
        return addressType;
    }

    public void setAddressType(AddressType addressType) {
        this.addressType = addressType;
    }

    /**
     * Returns the boxed value, which can be null; unboxing it into a boolean would then throw.
     */
    public Boolean getDefault() {
        return isDefault;
    }

    public void setDefault(Boolean aDefault) {
        isDefault = aDefault;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoneNr() {
        return phoneNr;
    }

    public void setPhoneNr(String phoneNr) {
        this.phoneNr = phoneNr;
    }

    public String getAddressTypeId() {
        return addressTypeId;
    }

    public void setAddressTypeId(String addressTypeId) {
        this.addressTypeId = addressTypeId;
    }

    public Boolean getMasterpassVerified() {
        return masterpassVerified;
    }

    public void setMasterpassVerified(Boolean masterpassVerified) {
        this.masterpassVerified = masterpassVerified;
    }

    public String getAddressId() {
        return addressId;
    }

    public void setAddressId(String addressId) {
        this.addressId = addressId;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCountrySub() {
        return countrySub;
    }

    public void setCountrySub(String countrySub) {
        this.countrySub = countrySub;
    }

    public String getLine1() {
        return line1;
    }

    public void setLine1(String line1) {
        this.line1 = line1;
    }

    public String getLine2() {
        return line2;
    }

    public void setLine2(String line2) {
        this.line2 = line2;
    }

    public String getLine3() {
        return line3;
    }

    public void setLine3(String line3) {
        this.line3 = line3;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(addressType.toString());
        // Packs the three-state Boolean into one byte: null becomes 0, true becomes 1 and false
        // becomes 2.
        dest.writeByte((byte) (isDefault == null ? 0 : isDefault ? 1 : 2));
        dest.writeString(alias);
        dest.writeString(name);
        dest.writeString(phoneNr);
        dest.writeString(addressTypeId);
        dest.writeByte((byte) (masterpassVerified == null ? 0 : masterpassVerified ? 1 : 2));
        dest.writeString(addressId);
        dest.writeString(city);
        dest.writeString(country);
        dest.writeString(countrySub);
        dest.writeString(line1);
        dest.writeString(line2);
        dest.writeString(line3);
        dest.writeString(zip);
    }

    /**
     * Carries over only the id, alias, default flag and address; name, phone and verification flag
     * are dropped.
     */
    public BillingAddress buildBillingAddress() {
        BillingAddress billingAddress = new BillingAddress();
        billingAddress.setBillingId(addressTypeId);
        billingAddress.setAlias(alias);
        billingAddress.setDefault(isDefault);
        Address address = buildAddress();
        billingAddress.setAddress(address);

        return billingAddress;
    }

    /**
     * Works on any wrapper. One built from a billing address yields a null name, phone and
     * verification flag here.
     */
    public ShippingAddress buildShippingAddress() {
        ShippingAddress shippingAddress = new ShippingAddress();
        shippingAddress.setShippingId(addressTypeId);
        shippingAddress.setAlias(alias);
        shippingAddress.setPhoneNr(phoneNr);
        shippingAddress.setName(name);
        shippingAddress.setMasterpassVerified(masterpassVerified);
        shippingAddress.setDefault(isDefault);
        Address address = buildAddress();
        shippingAddress.setAddress(address);

        return shippingAddress;
    }

    /**
     * Each call creates a new Address, so billing and shipping objects built from the same wrapper
     * never share one instance.
     */
    private Address buildAddress() {
        Address address = new Address();
        address.setCity(city);
        address.setCountry(country);
        address.setAddressId(addressId);
        address.setCountrySub(countrySub);
        address.setLine1(line1);
        address.setLine2(line2);
        address.setLine3(line3);
        address.setZip(zip);

        return address;
    }
}
