/*
 * Maps each constant to the exact attribute name string used for a directory entry, and resolves
 * strings back to constants. The attribute name is what toString returns, so code that writes the
 * constant as text gets the attribute name, not the constant name. valueFromString accepts either
 * the attribute name or the constant name. For example, "cn" and "CN" both resolve to CN, and
 * "pelbetor-comCN" resolves to PELBETOR_COM_CN.
 */
package com.pelbetor;

public enum PelbetorLDAP {
    PELBETOR_COM_BUILDING("pelbetor-comBuilding"),
    PELBETOR_COM_CN("pelbetor-comCN"),
    PELBETOR_COM_CAREER_PATH_CODE("pelbetor-comCareerPathCode"),
    PELBETOR_COM_CAREER_PATH_VALUE("pelbetor-comCareerPathValue"),
    PELBETOR_COM_COMPANY_CODE("pelbetor-comCompanyCode"),
    PELBETOR_COM_COMPANY_ID("pelbetor-comCompanyID"),
    PELBETOR_COM_COMPANY_VALUE("pelbetor-comCompanyValue"),
    PELBETOR_COM_COST_CENTER_NAME("pelbetor-comCostCenterName"),
    PELBETOR_COM_COST_CENTER_NUMBER("pelbetor-comCostCenterNumber"),
    PELBETOR_COM_DISCIPLINE_CODE("pelbetor-comDisciplineCode"),
    PELBETOR_COM_DISCIPLINE_VALUE("pelbetor-comDisciplineValue"),
    PELBETOR_COM_DROP_ZONE("pelbetor-comDropZone"),
    PELBETOR_COM_EMPLOYEE_STATUS("pelbetor-comEmployeeStatus"),
    PELBETOR_COM_EMPLOYEE_STATUS_CODE("pelbetor-comEmployeeStatusCode"),
    PELBETOR_COM_EXEMPT_STATUS("pelbetor-comExemptStatus"),
    PELBETOR_COM_EXTENSION("pelbetor-comExtension"),
    PELBETOR_COM_FULL_NAME("pelbetor-comFullName"),
    PELBETOR_COM_FUNCTION_CODE("pelbetor-comFunctionCode"),
    PELBETOR_COM_FUNCTION_NAME("pelbetor-comFunctionName"),
    PELBETOR_COM_FUNCTION_SHORT_NAME("pelbetor-comFunctionShortName"),
    PELBETOR_COM_GRADE_LEVEL("pelbetor-comGradeLevel"),
    PELBETOR_COM_GRP_CODE("pelbetor-comGrpCode"),
    PELBETOR_COM_GRP_NAME("pelbetor-comGrpName"),
    PELBETOR_COM_HIRE_DATE("pelbetor-comHireDate"),
    PELBETOR_COM_HOST_ID("pelbetor-comHostID"),
    PELBETOR_COM_HOST_NAME("pelbetor-comHostName"),
    PELBETOR_COM_HR_BUSINESS_PARTNER_ID("pelbetor-comHrBusinessPartnerId"),
    PELBETOR_COM_IS_MANAGER("pelbetor-comIsManager"),
    PELBETOR_COM_IS_ORG_UNIT_LEADER("pelbetor-comIsOrgUnitLeader"),
    PELBETOR_COM_LOCATION_CODE("pelbetor-comLocationCode"),
    PELBETOR_COM_LOCATION_NAME("pelbetor-comLocationName"),
    PELBETOR_COM_MAIL_STOP("pelbetor-comMailStop"),
    PELBETOR_COM_MGR_CTR_CODE("pelbetor-comMgrCtrCode"),
    PELBETOR_COM_MGR_CTR_ID("pelbetor-comMgrCtrID"),
    PELBETOR_COM_MGR_CTR_NAME("pelbetor-comMgrCtrName"),
    PELBETOR_COM_MGR_CTR_VALUE("pelbetor-comMgrCtrValue"),
    PELBETOR_COM_MGR_EXTENSION("pelbetor-comMgrExtension"),
    PELBETOR_COM_MGR_NAME("pelbetor-comMgrName"),
    PELBETOR_COM_ORG_UNIT_NAME("pelbetor-comOrgUnitName"),
    PELBETOR_COM_ORG_UNIT_NUMBER("pelbetor-comOrgUnitNumber"),
    PELBETOR_COM_PERS_AREA_CODE("pelbetor-comPersAreaCode"),
    PELBETOR_COM_PERS_AREA_NAME("pelbetor-comPersAreaName"),
    PELBETOR_COM_PERS_SUB_AREA_CODE("pelbetor-comPersSubAreaCode"),
    PELBETOR_COM_PERS_SUB_AREA_NAME("pelbetor-comPersSubAreaName"),
    PELBETOR_COM_POSITION_CODE("pelbetor-comPositionCode"),
    PELBETOR_COM_PREFERRED_NAME("pelbetor-comPreferredName"),
    PELBETOR_COM_PREFIX("pelbetor-comPrefix"),
    PELBETOR_COM_SIG_AUTH("pelbetor-comSigAuth"),
    PELBETOR_COM_SUB_DISCIPLINE_CODE("pelbetor-comSubDisciplineCode"),
    PELBETOR_COM_SUB_DISCIPLINE_VALUE("pelbetor-comSubDisciplineValue"),
    PELBETOR_COM_SUB_GRP_CODE("pelbetor-comSubGrpCode"),
    PELBETOR_COM_SUB_GRP_NAME("pelbetor-comSubGrpName"),
    PELBETOR_COM_SUPERVISOR_CHAIN("pelbetor-comSupervisorChain"),
    PELBETOR_COM_UPDATE_DATE("pelbetor-comUpdateDate"),
    PELBETOR_COM_UPDATE_USER("pelbetor-comUpdateUser"),
    PELBETOR_COM_WINDOWS_ID("pelbetor-comWindowsId"),    
    CN("cn"),
    DEPARTMENT_NUMBER("departmentNumber"),
    EMPLOYEE_TYPE("employeeType"),
    FACSIMILE_TELEPHONE_NUMBER("facsimileTelephoneNumber"),
    GIVEN_NAME("givenName"),
    INITIALS("initials"),
    MAIL("mail"),
    MAIL_ALTERNATE_ADDRESS("mailAlternateAddress"),
    MANAGER("manager"),
    MDS_CV_LINK_TYPE("mdsCVLinkType"),
    MDS_ENTITY_OWNER("mdsEntityOwner"),
    MDS_LINK_TO_MV("mdsLinkToMV"),
    MEMBER_OF("memberOf"),
    NT_USER_DOMAIN_ID("ntUserDomainId"),
    OBJECT_CLASS("objectClass"),
    ORGANIZATIONAL_STATUS("organizationalStatus"),
    OU("ou"),
    POSTAL_ADDRESS("postalAddress"),
    ROOM_NUMBER("roomNumber"),
    SN("sn"),
    TELEPHONE_NUMBER("telephoneNumber"),
    TITLE("title"),
    UID("uid"),
    UNIQUE_IDENTIFIER("uniqueIdentifier"),
    URL("url");
    
    /**
     * Set once by the constructor. It is compared case-sensitively in valueFromString, so its
     * spelling must match the attribute name exactly.
     */
    private String mFieldName;

    PelbetorLDAP(String field_name) {
        mFieldName = field_name;
    }

    public String getFieldName() {
        return mFieldName;
    }

    /**
     * The result differs from name() for every constant. For example, CN.toString() is "cn", and
     * PelbetorLDAP.valueOf("cn") throws IllegalArgumentException, so valueFromString is the way to
     * turn this string back into a constant.
     */
    public String toString() {
        return getFieldName();
    }

    /**
     * Tries the attribute names first and only then the constant names. The result is never null:
     * an unknown string makes valueOf throw IllegalArgumentException.
     */
    public static PelbetorLDAP valueFromString(String s) {
        PelbetorLDAP rt_val = null;
        
        // Linear scan in declaration order; the first constant whose attribute name matches is
        // returned.
        for(PelbetorLDAP obj : PelbetorLDAP.values()){
        	// compareTo gives 0 only for an exact, case-sensitive match, so "CN" does not match
        	// "cn" here. A null s makes String.compareTo throw NullPointerException on the first
        	// constant.
        	if ( obj.getFieldName().compareTo(s) == 0 ) {
        		rt_val = obj;
        		break;                        
        	}
        }

        // Reached only when no attribute name matched, as with "CN" or "PELBETOR_COM_CN". Here
        // valueOf matches against the constant names instead.
        if (null == rt_val) {
        	rt_val = PelbetorLDAP.valueOf(s);
        }

        return  rt_val;
    }
};
