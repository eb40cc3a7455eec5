package com.pelbetor.seattle.util;

import com.pelbetor.PelbetorLDAP;
import com.pelbetor.seattle.annotation.JavaMethodType;
import com.pelbetor.seattle.annotation.LDAP;
import com.pelbetor.seattle.exception.ProgrammingException;
import com.pelbetor.seattle.util.javascript.JsObjMap;
import com.pelbetor.seattle.util.ldap.LDAPRecord;
import com.pelbetor.seattle.util.property.IPropertyMgr;
import com.pelbetor.seattle.util.property.PropertyMgr;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

/**
 * The PelbetorUser class represents the LDAP information of a single person.
 *
 */
public class PelbetorUser implements Cloneable, IPropertyMgr, Comparable<PelbetorUser> {

  private String  mStaffId;
  private String  mUID;
  private String  mCommonName;
  private String  mPreferredName;
  private String  mSurname;
  private String  mTitle;
  private String  mEmail;
  private String  mDepartment;
  private String  mDepartmentNumber;
  private String  mMgrCtrName;
  private String  mOrganizationalStatus;
  private String  mPhoneExtension;
  private String  mMailStop;
  private String  mRoomNumber;
  private String  mLocation;
  private Map<PelbetorLDAP, String> mAdditionalLdapFields;

  private String mClientHost;
  private OS mClientOS;

  private PropertyMgr mPropertyMgr;

  /**
   * Creates an empty PelbetorUser object.
   */
  public PelbetorUser() {
  }

  /**
   * Creates an PelbetorUser object from an LDAPRecord object.
   * @param ldapRec The LDAP record to import.
   */
  public PelbetorUser(LDAPRecord ldapRec) {
    // Runs before any subclass field initializers, so annotated setters a subclass adds are
    // invoked before that subclass's own state is set up.
    this.importFromLDAP(ldapRec); 
  }

  /**
   * Creates an PelbetorUser object from an JsObjMap object.  This is useful for
   * working with the PelbetorUser information on the client since the data
   * are all primitives.
   * @param obj The JsObjMap object to serialize from.
   */
  public PelbetorUser(JsObjMap obj) {
    // Every public method of the runtime class, subclass methods included, that carries @LDAP and
    // a setter @JavaMethodType receives the map value stored under its LDAP field name. Values are
    // passed as they are. A value whose type the setter cannot take makes invoke throw, and that
    // is rethrown unchecked.
    try {
      for (Method meth : this.getClass().getMethods()) {
        LDAP bean = meth.getAnnotation(LDAP.class);
    
        if (null != bean && null != bean.field()) {
    
          JavaMethodType type = meth.getAnnotation(JavaMethodType.class);
    
          if (null != type && type.setter()) {
    
            Object value =  obj.get(bean.field().getFieldName());
    
            meth.invoke(this, value);
    
          }
        }
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    
    // Client host and OS carry no @LDAP annotation, so the loop above skips them and they are read
    // by their own keys.
    this.setClientHost((String)obj.get("clientHost"));

    // deal with the client OS...
    if (obj.get("clientOS") != null) {
      // A String that names no OS constant makes OS.valueOf throw IllegalArgumentException. Any
      // other non-OS type fails the cast.
      Object os = obj.get("clientOS");

      // The client OS may be stored either as an OS enum or as its String
      // name, which needs to be converted back to the OS enum.
      this.setClientOS( (os instanceof OS) ? (OS)os : OS.valueOf((String)os));
    }
  }

  @LDAP(field=PelbetorLDAP.UNIQUE_IDENTIFIER)
  @JavaMethodType(setter=true)
  public void setStaffId(String staffId) { mStaffId = staffId; }

  @LDAP(field=PelbetorLDAP.UNIQUE_IDENTIFIER)
  @JavaMethodType(getter=true)
  public String getStaffId() { return mStaffId; }

  @LDAP(field=PelbetorLDAP.UID)
  @JavaMethodType(setter=true)
  public void setUID(String uid) { mUID = uid; }

  @LDAP(field=PelbetorLDAP.UID)
  @JavaMethodType(getter=true)
  public String getUID() { return mUID; }

  @LDAP(field=PelbetorLDAP.CN)
  @JavaMethodType(setter=true)
  public void setCommonName(String cn) { mCommonName = cn; }

  @LDAP(field=PelbetorLDAP.CN)
  @JavaMethodType(getter=true)
  public String getCommonName() { return mCommonName; }

  @LDAP(field=PelbetorLDAP.SN)
  @JavaMethodType(setter=true)
  public void setSurname(String sn) { mSurname = sn; }

  @LDAP(field=PelbetorLDAP.SN)
  @JavaMethodType(getter=true)
  public String getSurname() { return mSurname; }

  @LDAP(field=PelbetorLDAP.PELBETOR_COM_PREFERRED_NAME)
  @JavaMethodType(setter=true)
  public void setPreferredName(String displayName) { mPreferredName = displayName; }

  @LDAP(field=PelbetorLDAP.PELBETOR_COM_PREFERRED_NAME)
  @JavaMethodType(getter=true)
  public String getPreferredName() { return mPreferredName; }

  @LDAP(field=PelbetorLDAP.TITLE)
  @JavaMethodType(setter=true)
  public void setTitle(String title) { mTitle = title; }

  @LDAP(field=PelbetorLDAP.TITLE)
  @JavaMethodType(getter=true)
  public String getTitle() { return mTitle; }

  @LDAP(field=PelbetorLDAP.MAIL)
  @JavaMethodType(setter=true)
  public void setEmail(String mail) { mEmail = mail; }

  @LDAP(field=PelbetorLDAP.MAIL)
  @JavaMethodType(getter=true)
  public String getEmail() { return mEmail; }

  @LDAP(field=PelbetorLDAP.PELBETOR_COM_COST_CENTER_NAME)
  @JavaMethodType(setter=true)
  public void setDepartment(String department) { mDepartment = department; }

  @LDAP(field=PelbetorLDAP.PELBETOR_COM_COST_CENTER_NAME)
  @JavaMethodType(getter=true)
  public String getDepartment() { return mDepartment; }

  @LDAP(field=PelbetorLDAP.PELBETOR_COM_COST_CENTER_NUMBER)
  @JavaMethodType(setter=true)
  public void setDepartmentNumber(String departmentNumber) { mDepartmentNumber = departmentNumber; }

  @LDAP(field=PelbetorLDAP.PELBETOR_COM_COST_CENTER_NUMBER)
  @JavaMethodType(getter=true)
  public String getDepartmentNumber() { return mDepartmentNumber; }

  @LDAP(field=PelbetorLDAP.PELBETOR_COM_MGR_CTR_NAME)
  @JavaMethodType(setter=true)
  public void setMgrCtrName(String mgrCtrName) { mMgrCtrName = mgrCtrName; }

  @LDAP(field=PelbetorLDAP.PELBETOR_COM_MGR_CTR_NAME)
  @JavaMethodType(getter=true)
  public String getMgrCtrName() { return mMgrCtrName; }

  @LDAP(field=PelbetorLDAP.PELBETOR_COM_EXTENSION)
  @JavaMethodType(setter=true)
  public void setPhoneExtension(String ext) { mPhoneExtension = ext; }

  @LDAP(field=PelbetorLDAP.PELBETOR_COM_EXTENSION)
  @JavaMethodType(getter=true)
  public String getPhoneExtension() { return mPhoneExtension; }

  @LDAP(field=PelbetorLDAP.PELBETOR_COM_MAIL_STOP)
  @JavaMethodType(setter=true)
  public void setMailStop(String mailStop) { mMailStop = mailStop; }

  @LDAP(field=PelbetorLDAP.PELBETOR_COM_MAIL_STOP)
  @JavaMethodType(getter=true)
  public String getMailStop() { return mMailStop; }

  @LDAP(field=PelbetorLDAP.ORGANIZATIONAL_STATUS)
  @JavaMethodType(setter=true)
  public void setOrganizationalStatus(String orgStatus) { mOrganizationalStatus = orgStatus; }

  @LDAP(field=PelbetorLDAP.ORGANIZATIONAL_STATUS)
  @JavaMethodType(getter=true)
  public String getOrganizationalStatus() { return mOrganizationalStatus; }

  @LDAP(field=PelbetorLDAP.ROOM_NUMBER)
  @JavaMethodType(setter=true)
  public void setRoomNumber(String roomNumber) { mRoomNumber = roomNumber; }

  @LDAP(field=PelbetorLDAP.ROOM_NUMBER)
  @JavaMethodType(getter=true)
  public String getRoomNumber() { return mRoomNumber; }

  @LDAP(field = PelbetorLDAP.PELBETOR_COM_LOCATION_CODE)
  @JavaMethodType(setter=true)
  public void setLocation(String location) { mLocation = location; }

  @LDAP(field = PelbetorLDAP.PELBETOR_COM_LOCATION_CODE)
  @JavaMethodType(getter=true)
  public String getLocation() { return mLocation; }

  @JavaMethodType(setter=true)
  public void setClientHost(String clientHost) { this.mClientHost = clientHost; }

  @JavaMethodType(getter=true)
  public String getClientHost() { return this.mClientHost; }

  @JavaMethodType(setter=true)
  public void setClientOS(OS clientOS) { this.mClientOS = clientOS; }

  @JavaMethodType(getter=true)
  public OS getClientOS() { return this.mClientOS; }

  /**
   * Gets the user's full name.
   * @return The user's full name.
   */
  public String getFullName() {
  	// Preferred name and surname joined by a space, or either one alone if only one is set,
  	// otherwise the UID. For example, preferred name "P" and surname "S" give "P S".
  	String name = null;
  	
  	if (StringUtil.isSet(this.getPreferredName()))
  		name = this.getPreferredName();
  	
  	if (StringUtil.isSet(this.getSurname()))
  		name = ((StringUtil.isSet(name)) ? name + " " : "") + this.getSurname();
  	
  	return ((StringUtil.isSet(name)) ? name : getUID());
  }

  /**
   * Creates a clone of this PelbetorUser object.
   * @return A clone of this PelbetorUser object.
   */
  @Override
  public PelbetorUser clone() {
    PelbetorUser dup = null;
    try {
      // super.clone() copies every field reference. The property manager is then cloned so that
      // property changes on the copy stay off the original.
      dup = (PelbetorUser)super.clone();
    } catch (CloneNotSupportedException ex) {
      // Cannot occur while the class implements Cloneable. It is wrapped so clone() declares no
      // checked exception.
      throw new ProgrammingException("clone() failed!", ex);
    }

    if (mPropertyMgr != null)
      dup.mPropertyMgr = mPropertyMgr.clone();

    return dup;
  }

  /**
   *  A URL for 'corporate info' about a person is built from their user
   *  ID.  We provide an PelbetorUser method to get this URL so that the user
   *  can be linked to this information.
   *  @return Personal information URL.
   */
  private static String sCorporateURLBase = "http://directory.example/Person.aspx?accountname=AM%5C";
  /**
   * The UID is appended without encoding. A null UID appends the text "null".
   */
  public String getCorporateInfoURL() {
    return sCorporateURLBase + this.getUID();
  }

  /**
   *  PelbetorUser images are available via a URL, so we provide an PelbetorUser
   *  method to get this URL.
   *  @return The URL of the PelbetorUser's photo image.
   */
  private static String sImageURLBase = "http://photos.example/image/default.asp?staff_id=";
  /**
   * A null StaffId appends the text "null".
   */
  public String getImageURL() { return sImageURLBase + this.getStaffId(); }

  /**
   * Every property call goes through getPropertyMgr(), which creates the manager on first use.
   */
  @Override
  public void setProperty(String name, Object value) { this.getPropertyMgr().setProperty(name, value); }

  @Override
  public void setProperties(Map<String, ? extends Object> properties) { this.getPropertyMgr().setProperties(properties); }

  @Override
  public boolean containsProperty(String name) { return this.getPropertyMgr().containsProperty(name); }

  @Override
  public Object getProperty(String name) { return this.getPropertyMgr().getProperty(name); }

  @Override
  public Map<String, Object> getProperties() { return this.getPropertyMgr().getProperties(); }

  @Override
  public void removeProperty(String name) { this.getPropertyMgr().removeProperty(name); }

  @Override
  public void clearProperties() { this.getPropertyMgr().clearProperties(); }

  @Override
  public Iterator getPropertyIterator() { return this.getPropertyMgr().getPropertyIterator(); }

  @Override
  public int numProperties() { return this.getPropertyMgr().numProperties(); }

  /**
   * Gets a String representation of this User.
   * @return A String representation of this User.
   */
  @Override
  public String toString() {
    // LDAP fields print even when null, shown as "null". Client host and OS appear only when set.
    StringBuilder out = new StringBuilder();

    out.append("\n");
    out.append("Staff Id: " + mStaffId + "\n");
    out.append("UID: " + mUID + "\n");
    out.append("Common Name: " + mCommonName + "\n");
    out.append("Preferred Name: " + mPreferredName + "\n");
    out.append("Surname: " + mSurname + "\n");
    out.append("Title: " + mTitle + "\n");
    out.append("Email: " + mEmail + "\n");
    out.append("Department: " + mDepartment + "\n");
    out.append("Department Number: " + mDepartmentNumber + "\n");
    out.append("Management Center: " + mMgrCtrName + "\n");
    out.append("Organizational Status: " + mOrganizationalStatus + "\n");
    out.append("Phone Ext.: " + mPhoneExtension + "\n");
    out.append("Mail Stop: " + mMailStop + "\n");
    out.append("Room Number: " + mRoomNumber + "\n");
    out.append("Location: " + mLocation + "\n");

    if (StringUtil.isSet(mClientHost))
      out.append("Client Host: " + mClientHost + "\n");
    if (mClientOS != null)
      out.append("Client OSType: " + mClientOS + "\n");

    out.append("\n");

    return out.toString();
  }

  /**
   * Gets a JsObjMap object that represents this User (useful for sending
   * the data to the client as the data are essentially primitives, albeit
   * arranged within a map.)
   * @return A JsObjMap object that represents this User.
   */
  public JsObjMap toJsObjMap() {
    // Keys are the LDAP field names, the same keys the JsObjMap constructor reads, so the map
    // built here can be fed back into that constructor.
    JsObjMap obj = new JsObjMap();

    try {
      for (Method meth : this.getClass().getMethods()) {
        LDAP bean = meth.getAnnotation(LDAP.class);
    
        if (null != bean && null != bean.field()) {
    
          JavaMethodType type = meth.getAnnotation(JavaMethodType.class);
    
          if (null != type && type.getter()) {
    
            Object value = meth.invoke(this);
    
            obj.putIfNotNull(bean.field().getFieldName(), value);
          }
        }
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    
    // if there is a client OS, put the enum into the JsObjMap...
    obj.putIfNotNull("clientHost", this.getClientHost());
    // Stored as the enum itself. The JsObjMap constructor also accepts the enum's String name.
    obj.putIfNotNull("clientOS", this.getClientOS());

    return obj;
  }

  /**
   * Modifies the values of this user to be identical to those of the supplied user.
   * @param user
   */
  public void replicate(PelbetorUser user) {
    // Copies every named field. mAdditionalLdapFields is left as it is.
    this.setStaffId(user.getStaffId());
    this.setUID(user.getUID());
    this.setCommonName(user.getCommonName());
    this.setPreferredName(user.getPreferredName());
    this.setSurname(user.getSurname());
    this.setTitle(user.getTitle());
    this.setEmail(user.getEmail());
    this.setDepartment(user.getDepartment());
    this.setDepartmentNumber(user.getDepartmentNumber());
    this.setMgrCtrName(user.getMgrCtrName());
    this.setOrganizationalStatus(user.getOrganizationalStatus());
    this.setPhoneExtension(user.getPhoneExtension());
    this.setMailStop(user.getMailStop());
    this.setRoomNumber(user.getRoomNumber());
    this.setLocation(user.getLocation());
    this.setClientHost(user.getClientHost());
    this.setClientOS(user.getClientOS());

    // If the source has no property manager, this user keeps its own existing properties.
    if (user.mPropertyMgr != null)
      this.mPropertyMgr = user.mPropertyMgr.clone();
  }

  /**
   * Gets this User's hashCode.
   * @return This User's hashCode.
   */
  @Override
  public int hashCode() {
    // Uses the StaffId hash when set. Otherwise it combines surname and preferred name with
    // multiplier 29 when both are set, else uses the UID hash, with a null UID counting as 0.
    int seed = 0;

    if (this.getStaffId() != null)
      seed = this.getStaffId().hashCode();
    else { // If we don't have the StaffID, then go with the other fields as backup to generate the hashcode.
      if (this.mSurname != null && this.mPreferredName != null) {
        seed = 29 * seed + this.mSurname.hashCode();
        seed = 29 * seed + this.mPreferredName.hashCode();
      } else
        seed = 29 * seed + (this.mUID != null ? this.mUID.hashCode() : 0);
    }

    return seed;
  }

  /**
   * Determines if this PelbetorUser object represents the same person as the
   * supplied object: compared by StaffId if set, otherwise by surname and
   * preferred name if both are set, otherwise by UID.
   * @param o The object to compare against.
   * @return True if the two user objects hold the same information, false if not.
   */
  @Override
  public boolean equals(Object o) {
    boolean equals = false;

    // Both users' fields choose the comparison: StaffId if either has one, then surname plus
    // preferred name if either has both set, then UID. When none of these is set, the result is false.
    if (o instanceof PelbetorUser) {
      PelbetorUser user = (PelbetorUser)o;

      if ( this.getStaffId() != null || user.getStaffId() != null) { // compare by StaffId...
        equals = this.getStaffId() != null && this.getStaffId().equals(user.getStaffId());
      } else { // compare by other fields as backup to StaffId comparison.
        if ( (this.getSurname() != null && this.getPreferredName() != null) || (user.getSurname() != null && user.getPreferredName() != null) ) {
          equals = Objects.equals(this.getSurname(), user.getSurname()) && Objects.equals(this.getPreferredName(), user.getPreferredName());
        } else {
          // Last resort:  Compare by UID.
          if (this.getUID() != null) {
            equals = this.getUID().equals(user.getUID());
          }

        }
      }
    }

    return equals;
  }

  /**
   * Compares this PelbetorUser object to another PelbetorUser object. Equal users
   * compare as 0; otherwise they are compared by surname, then preferred
   * name, then UID and finally StaffId.
   */
  public int compareTo(PelbetorUser user) {
    // Returns 0 whenever equals() holds. Otherwise surname, preferred name, UID and StaffId are
    // compared in turn. A null on this side against a set value on the other side gives 1, so this
    // user sorts after the other.
    int diff = 0;

    if (!this.equals(user)) { // same StaffId / same SN/PN/UID
      if (this.getSurname() != null)
        diff = (user.getSurname() != null) ? this.getSurname().compareTo(user.getSurname()) : -1;
      else if (user.getSurname() != null)
        diff = 1;

      if (0 == diff) {
        if (this.getPreferredName() != null)
          diff = (user.getPreferredName() != null) ? this.getPreferredName().compareTo(user.getPreferredName()) : -1;
        else if (user.getPreferredName() != null)
          diff = 1;

        if (0 == diff) {
          if (this.getUID() != null)
            diff = (user.getUID() != null) ? this.getUID().compareTo(user.getUID()) : -1;
          else if (user.getUID() != null)
            diff = 1;
        }

        if (0 == diff) { // pull the rabbit out of the hat to segregate these users into differing bins...
          if (this.getStaffId() != null)
            diff = (user.getStaffId() != null) ? this.getStaffId().compareTo(user.getStaffId()) : -1;
          else if (user.getStaffId() != null)
            diff = 1;
        }
      }
    }

    return diff;
  }

  /**
   * Gets the LDAP record value for the specified PelbetorLDAP field name.
   * @param ldap The PelbetorLDAP field name of the value to retrieve.
   * @return The value of the specified PelbetorLDAP field in this PelbetorUser object.
   */
  public String get(PelbetorLDAP ldap) {
    // Lookup order is the annotated getter, then the cached additional fields, then
    // dynamicLdapLookup. The getter's result is cast to String, and a null core value falls
    // through to the later steps.
    String value = null;  

    try {
      LDAP bean = null;
      for (Method meth : this.getClass().getMethods()) {
        bean = meth.getAnnotation(LDAP.class);
    
        if (null != bean && null != bean.field() && bean.field() == ldap) {
    
          JavaMethodType type = meth.getAnnotation(JavaMethodType.class);
    
          if (null != type && type.getter()) {
    
            value =  (String)meth.invoke(this);
    
            // Only the first matching getter is used.
            break;
          }
        }
      }

      if (null == value) {
        // do we have the field as part of our lazy-initialized additional
        // fields?
        if (mAdditionalLdapFields != null)
          value = mAdditionalLdapFields.get(ldap);

        // if we didn't find it there... go dynamic lookup for it and
        // cache it for later use.
        if (null == value) {

          // subclasses of this PelbetorUser class may wish to override the
          // following dynamicLdapLookup method with a more customized
          // method tailored to the data needs of the subclass.
          value = dynamicLdapLookup(ldap);

          // Null results are not cached, so a field the lookup cannot supply is looked up again on
          // every call.
          if (value != null)
            this.setAdditionalLdapField(ldap, value);
        }
      }
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }

    return value;
  }

  /**
   * A lazy-initialization method to retrieve field values that are not part
   * of the original core LDAP fields.
   * @param ldap The LDAP field value to be returned.
   * @return The LDAP field value to be returned.
   */
  protected String dynamicLdapLookup(PelbetorLDAP ldap) { return null; }

  /**
   * A method to store lazy-initialized fields not necessarily part of the
   * original core LDAP fields.
   * @param ldap The field name of the field to be set.
   * @param value The data for the field.
   */
  protected void setAdditionalLdapField(PelbetorLDAP ldap, String value) {
    // Created on the first store.
    if (null == mAdditionalLdapFields)
      mAdditionalLdapFields = new HashMap<PelbetorLDAP, String>();

    mAdditionalLdapFields.put(ldap, value);
  }

  /**
   * Imports the information from the supplied LDAP record into this PelbetorUser 
   * object.
   * @param rec The LDAPRecord object to import.  
   */
  private void importFromLDAP(LDAPRecord rec) {
    try {
      // Every annotated setter of the runtime class runs, subclass ones included, and each
      // receives the record's String for its field name. Reflection failures are rethrown
      // unchecked.
      for (Method meth : this.getClass().getMethods()) {
        LDAP bean = meth.getAnnotation(LDAP.class);
  
        if (null != bean && null != bean.field()) {
  
          JavaMethodType type = meth.getAnnotation(JavaMethodType.class);
  
          if (null != type && type.setter()) {
  
            String value = rec.getString(bean.field().getFieldName());

            // Note: Don't test that value != null because for those fields
            // we allowed to be null, we will have value as null, thus resetting
            // those values to null (instead of not doing anything with them at
            // all and leaving them as previously defined.)
            meth.invoke(this, value);
  
          }
        }
      }
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }

  /**
   * Gets the PropertyMgr class that manages properties for this user.
   * @return The PropertyMgr class that manages properties for this user.
   */
  private PropertyMgr getPropertyMgr() {
    // Created on first use. clone() and replicate() copy it only when it exists.
    if (null == mPropertyMgr)
      mPropertyMgr = new PropertyMgr();

    return mPropertyMgr;
  } 
}
