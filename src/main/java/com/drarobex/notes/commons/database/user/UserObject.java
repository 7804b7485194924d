/*
 * Holds one user in memory, copied field by field from a User database record. Comma-separated
 * channel and child-reference strings are also parsed into sets or lists. toUser writes the fields
 * back into the same User instance. With no record, the constructor builds a placeholder named
 * "User" and asks the server for the real one, through the optional callback and the default
 * EventBus. The add and remove channel methods keep each set and its comma text in step and return
 * the new text.
 */
package com.drarobex.notes.commons.database.user;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.drarobex.notes.commons.database.communication.ServerFetchEvent;
import com.drarobex.notes.commons.database.model.User;
import com.drarobex.notes.commons.interfaces.ServerFetchRequest;
import com.drarobex.notes.commons.utils.UoloLogger;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

public class UserObject {
    /**
     * A null user with a null id still gives a placeholder, but no fetch is requested. The
     * placeholder becomes the User that toUser later fills in.
     */
    public UserObject(User user, final String userId, ServerFetchRequest fetchRequest) {
        if (user == null) {
            //we could not find the user in the database. Hence create a new dummy user and request it from the server
            user = new User();
            user.id = userId;
            user.fname = "User";
            user.lname = "";
            if (userId != null) {
                requestServerFetch(userId, fetchRequest);
            }

        }
        this.user = user;
        setUserId(user.id);
        setFirstName(user.fname);
        setLastName(user.lname);
        setUsername(user.username);
        setAuthToken(user.authtoken);
        setGcmId(user.gcm_id);
        setMobile1(user.mobile1);
        setMobile2(user.mobile2);
        // Subscribed and admin channels are stored twice: the raw text, which toUser writes back,
        // and a parsed set, which the list and text getters read.
        setSubscribedChannels(user.subscribedChannels);
        setAdminChannels(user.adminChannels);
        setRoleId(user.roleid);
        setModules(user.modules);
        setDivId(user.divid);
        setStatus(user.status);
        setEmailVerified(user.emailverfied);
        setSystemIsDeleted(user.systemIsDeleted);
        setSystemCreatedAt(user.systemCreatedAt);
        setSystemCreatedBy(user.systemCreatedBy);
        setSystemUpdatedAt(user.systemUpdatedAt);
        setSystemUpdatedBy(user.systemUpdatedBy);
        setChildList(user.child_list);
        setEmail(user.email);
        setProfilePicUrl(user.profile_pic_url);
        setProfilePicLocalPath(user.profile_pic_local_path);
        setSubscribedChannelSet(user.subscribedChannels);
        setAdminChannelSet(user.adminChannels);
        setPid(user.pid);
        setChildReferences(user.child_references);
        setChildReferenceList(user.child_references);
        setIndividualChannelSet(user.individual_channels);
    }

    /**
     * The callback is optional, but the EventBus post always happens. Each path gets its own event
     * instance, so a listener on both receives two events for one id.
     */
    public static void requestServerFetch(String userId, ServerFetchRequest fetchRequest) {
        if (fetchRequest != null) {
            fetchRequest.onFetchEvent(new ServerFetchEvent(59, userId));
        }
        EventBus.getDefault().post(new ServerFetchEvent(59, userId));
    }

    public Bitmap getAvatar() {
        return avatar;
    }

    public void setAvatar(Bitmap avatar) {
        this.avatar = avatar;
    }

    /**
     * Plain concatenation, so the placeholder gives "User " with a trailing space, and a null part
     * appears as the text "null".
     */
    public String getFullName() { return firstName+" "+lastName; }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public String getMobile1() {
        // never returns null
        if (mobile1 != null) return mobile1; else return "";
    }

    public void setMobile1(String mobile1) {
        this.mobile1 = mobile1;
    }

    public String getMobile2() {
        // never returns null
        if (mobile2 != null) return mobile2; else return "";
    }

    public void setMobile2(String mobile2) {
        this.mobile2 = mobile2;
    }

    public String getSubscribedChannels() {
        return subscribedChannels;
    }

    public void setSubscribedChannels(String subscribedChannels) {
        this.subscribedChannels = subscribedChannels;
    }

    public String getAdminChannels() {
        return adminChannels;
    }

    public void setAdminChannels(String adminChannels) {
        this.adminChannels = adminChannels;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getModules() {
        return modules;
    }

    public void setModules(String modules) {
        this.modules = modules;
    }

    public String getDivId() {
        return divId;
    }

    public void setDivId(String divId) {
        this.divId = divId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    public void setEmailVerified(boolean emailVerified) {
        this.emailVerified = emailVerified;
    }

    public Date getSystemCreatedAt() {
        return systemCreatedAt;
    }

    public void setSystemCreatedAt(Date systemCreatedAt) {
        this.systemCreatedAt = systemCreatedAt;
    }

    public Date getSystemUpdatedAt() {
        return systemUpdatedAt;
    }

    public void setSystemUpdatedAt(Date systemUpdatedAt) {
        this.systemUpdatedAt = systemUpdatedAt;
    }

    public String getSystemCreatedBy() {
        return systemCreatedBy;
    }

    public void setSystemCreatedBy(String systemCreatedBy) {
        this.systemCreatedBy = systemCreatedBy;
    }

    public String getSystemUpdatedBy() {
        return systemUpdatedBy;
    }

    public void setSystemUpdatedBy(String systemUpdatedBy) {
        this.systemUpdatedBy = systemUpdatedBy;
    }

    public Boolean getSystemIsDeleted() {
        return systemIsDeleted;
    }

    public void setSystemIsDeleted(Boolean systemIsDeleted) {
        this.systemIsDeleted = systemIsDeleted;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Returns a copy, so changing the list does not change the set. Its order follows HashSet
     * iteration, not the original text.
     */
    public ArrayList<String> getSubscribedChannelList() {
        return new ArrayList<String>(subscribedChannelSet);
    }

    /**
     * The two sets are appended into a list, so an id present in both appears twice.
     */
    public ArrayList<String> getAllChannelList() {
        ArrayList<String> allset = new ArrayList<String>();
        allset.addAll(subscribedChannelSet);
        allset.addAll(individualChannelSet);
        return allset;
    }

    public ArrayList<String> getIndividualChannelList() {
        return new ArrayList<String>(individualChannelSet);
    }

    /**
     * Reads the raw adminChannels text, not adminChannelSet, and keeps duplicates. Empty pieces
     * are dropped, so "a,,b" gives [a, b].
     */
    public ArrayList<String> getAdminChannelList() {
        ArrayList<String> adminSet = new ArrayList<String>();
        if (adminChannels == null) return adminSet; //empty list
        String[] str = TextUtils.split(adminChannels, ",");
        for (int i=0; i<str.length; i++){
            if (!str[i].isEmpty())
                adminSet.add(str[i]);
        }
        return adminSet;
    }

    /**
     * Join order follows the set's iteration, so the text can differ in order from the string the
     * set was parsed from.
     */
    public String getSubscribedChannelSetText() {
        return TextUtils.join(",", subscribedChannelSet);
    }

    public String getIndividualChannelSetText() {
        return TextUtils.join(",", individualChannelSet);
    }

    public String getAdminChannelSetText() {
        return TextUtils.join(",", adminChannelSet);
    }

    /**
     * Always replaces the set, so it is never null afterward. Null text gives an empty set.
     * "a,,b,a" gives {a, b}, because empty pieces are skipped and duplicates collapse.
     */
    public void setSubscribedChannelSet(String channelSetText) {
        this.subscribedChannelSet = new HashSet<String>();
        if (channelSetText == null) return; //empty channel List
        String[] str = TextUtils.split(channelSetText, ",");
        for (int i=0; i<str.length; i++){
            if (!str[i].isEmpty())
                subscribedChannelSet.add(str[i]);
        }
    }

    public void setIndividualChannelSet(String channelSetText) {
        this.individualChannelSet = new HashSet<String>();
        if (channelSetText == null) return; //empty channel List
        String[] str = TextUtils.split(channelSetText, ",");
        for (int i=0; i<str.length; i++){
            if (!str[i].isEmpty())
                individualChannelSet.add(str[i]);
        }
    }

    public void setAdminChannelSet(String channelSetText) {
        this.adminChannelSet = new HashSet<String>();
        if (channelSetText == null) return; //empty channel List
        String[] str = TextUtils.split(channelSetText, ",");
        for (int i=0; i<str.length; i++){
            if (!str[i].isEmpty())
                adminChannelSet.add(str[i]);
        }
    }

    public String getChildList() {
        return childList;
    }

    public void setChildList(String childList) {
        this.childList = childList;
    }

    /**
     * An empty set is re-parsed from the stored text first, so ids already in the text are kept.
     * For example, text "1,2" with an empty set becomes {1,2}; adding "3" then rebuilds the text
     * with all three ids.
     */
    public String addSubscribedChannel(String channelId) {
        if (subscribedChannelSet == null || subscribedChannelSet.isEmpty()) setSubscribedChannelSet(subscribedChannels);
        subscribedChannelSet.add(channelId);
        subscribedChannels = getSubscribedChannelSetText();
        UoloLogger.info("new channels ", subscribedChannels);
        return subscribedChannels;
    }

    /**
     * Returns null and leaves both the set and the text unchanged when the id is not present.
     * Callers tell success from failure by null.
     */
    public String removeSubscribedChannel(String channelId) {
        if (subscribedChannelSet == null || subscribedChannelSet.isEmpty()) setSubscribedChannelSet(subscribedChannels);
        boolean status = subscribedChannelSet.remove(channelId);
        if (!status) {
            UoloLogger.info("UserObject", "given channeld id not present. Something is wrong.");
            UoloLogger.info(channelId, subscribedChannelSet.toString());
            return null;
        }
        subscribedChannels = getSubscribedChannelSetText();
        return subscribedChannels;
    }

    /**
     * Same re-parse, add and rebuild steps as for subscribed channels, applied to the admin text.
     */
    public String addAdminChannel(String channelId) {
        if (adminChannelSet == null || adminChannelSet.isEmpty()) setAdminChannelSet(adminChannels);
        adminChannelSet.add(channelId);
        adminChannels = getAdminChannelSetText();
        return adminChannels;
    }

    /**
     * Like removeSubscribedChannel, returns null when the id is absent, but logs nothing.
     */
    public String removeAdminChannel(String channelId) {
        if (adminChannelSet == null || adminChannelSet.isEmpty()) setAdminChannelSet(adminChannels);
        boolean status = adminChannelSet.remove(channelId);
        if (!status) {
            return null;
        }
        adminChannels = getAdminChannelSetText();
        return adminChannels;
    }

    /**
     * Fills the User held since construction, so anyone holding that instance sees these values.
     * Null mobile numbers are written as "", because the mobile getters never return null.
     * Individual channels are written from the set's joined text.
     */
    public User toUser() {
        if (user == null) user = new User();
        user.id = getUserId();
        user.username = getUsername();
        user.fname = getFirstName();
        user.lname = getLastName();
        user.authtoken = getAuthToken();
        user.gcm_id = getGcmId();
        user.subscribedChannels = getSubscribedChannels();
        user.adminChannels = getAdminChannels();
        user.roleid = getRoleId();
        user.status = getStatus();
        user.mobile1 = getMobile1();
        user.mobile2 = getMobile2();
        user.modules = getModules();
        user.emailverfied = isEmailVerified();
        user.systemCreatedBy = getSystemCreatedBy();
        user.systemUpdatedBy = getSystemUpdatedBy();
        user.systemCreatedAt = getSystemCreatedAt();
        user.systemUpdatedAt = getSystemUpdatedAt();
        user.systemIsDeleted = getSystemIsDeleted();
        user.divid = getDivId();
        user.child_list = getChildList();
        user.email = getEmail();
        user.profile_pic_url = getProfilePicUrl();
        user.profile_pic_local_path = getProfilePicLocalPath();
        user.pid = getPid();
        user.child_references = getChildReferences();
        user.individual_channels = getIndividualChannelSetText();
        return user;
    }

    private User user;
    private String username = null;
    private String firstName = null;
    private String lastName = null;
    private String userId = null;
    private String authToken = null;
    private String gcmId = null;
    private String mobile1 = null;
    private String mobile2 = null;
    private Bitmap avatar = null;
    private String profilePicUrl = null;
    private String profilePicLocalPath = null;
    private String subscribedChannels;
    private HashSet<String> subscribedChannelSet;
    private String adminChannels;
    private HashSet<String> adminChannelSet;
    private String roleId;
    private String modules;
    private String divId;
    private int status;
    private boolean emailVerified;
    /**
     * Neither read from User in the constructor nor written back by toUser, so it lasts only as
     * long as this object.
     */
    private boolean synced = false;
    private Date systemCreatedAt;
    private Date systemUpdatedAt;
    private String systemCreatedBy;
    private String systemUpdatedBy;
    private Boolean systemIsDeleted;
    private String email;
    private String childList;
    private String pid;
    private String childReferences;
    /**
     * Parsed from childReferences in the constructor. setChildReferences does not re-parse it, so
     * the two can differ after later calls.
     */
    private ArrayList<String> childReferenceList;
    private String individualChannels;
    private HashSet<String> individualChannelSet;

    public String getProfilePicUrl() {
        return profilePicUrl;
    }

    public void setProfilePicUrl(String profilePicUrl) {
        this.profilePicUrl = profilePicUrl;
    }

    public String getProfilePicLocalPath() {
        return profilePicLocalPath;
    }

    public void setProfilePicLocalPath(String profilePicLocalPath) {
        this.profilePicLocalPath = profilePicLocalPath;
    }

    public boolean isSynced() {
        return synced;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * True only when roleId is exactly the text "7". Null or empty gives false.
     */
    public boolean isAdmin() {
        if (!TextUtils.isEmpty(roleId)) {
            return roleId.equals(String.valueOf(7));
        } else {
            return false;
        }
    }

    /**
     * A null, empty or "0" divId counts as no division.
     */
    public boolean hasDivision() {
        return divId!=null && !divId.equals("0") && !divId.isEmpty();
    }

    public String getGcmId() {
        return gcmId;
    }

    public void setGcmId(String gcmId) {
        this.gcmId = gcmId;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getChildReferences() {
        return childReferences;
    }

    public void setChildReferences(String childReferences) {
        this.childReferences = childReferences;
    }

    public ArrayList<String> getChildReferenceList() {
        return childReferenceList;
    }

    /**
     * Unlike the channel sets, this list keeps both order and duplicates, for example "x,,y,x"
     * gives [x, y, x].
     */
    public void setChildReferenceList(String childReferenceListString) {
        this.childReferenceList = new ArrayList<String>();
        if (childReferenceListString == null) return; //empty channel List
        String[] str = TextUtils.split(childReferenceListString, ",");
        for (int i=0; i<str.length; i++){
            if (!str[i].isEmpty())
                childReferenceList.add(str[i]);
        }
    }

    /**
     * The individualChannels text is assigned only in this method, so the first call on an empty
     * set re-parses null and starts from an empty set.
     */
    public String addIndividualChannel(String channelId) {
        if (individualChannelSet == null || individualChannelSet.isEmpty()) setIndividualChannelSet(individualChannels);
        individualChannelSet.add(channelId);
        individualChannels = getIndividualChannelSetText();
        return individualChannels;
    }
}
