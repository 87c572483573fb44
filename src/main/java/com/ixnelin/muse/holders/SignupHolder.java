/*
 * Lazily creates one shared holder that keeps signup state between screens: the form fields, the
 * packages fetched for signup with a server-side total, and the packages the user has picked.
 * getPackageThumbnailImage walks the packages list with a static cursor and hands out the next
 * package whose thumbnail still has to be downloaded. addPackages, getPackage, setPackage and
 * getPackagePosition read packages without a null check, so setPackages must first supply a
 * mutable list. Nothing is synchronized.
 */
package com.ixnelin.muse.holders;

import com.ixnelin.muse.models.SignupPackageModel;

import java.util.ArrayList;
import java.util.List;

public class SignupHolder {
    /**
     * getInstance creates this on first use; setSingletonInstance can replace it or set it to
     * null, and getSingletonInstance then returns null rather than creating one.
     */
    private static SignupHolder singletonInstance = null;

    private List<SignupPackageModel> selectedPackages = new ArrayList<>();
    public static final int MAX_SOURCE_SELECTION = 5;
    public static final int INITIAL_SIGNUP_PACKAGE_COUNT = 1;
    public static final int INITIAL_SIGNUP_PACKAGE_INDEX = -1;
    public static final int INITIAL_SIGNUP_PACKAGE_INITIAL_INDEX = 1;

    private List<SignupPackageModel> packages = null;
    private List<SignupPackageModel> newPackages = null;
    private int totalPackages = 0;
    private int position = -1;
    /**
     * Static, so it outlives any instance swapped in through setSingletonInstance, and
     * clearPackages does not reset it. It starts at -1 so that the first increment in
     * getPackageThumbnailImage yields index 0.
     */
    private static int packageIndex = INITIAL_SIGNUP_PACKAGE_INDEX;

    private String username = null;
    private String name = null;
    private String email = null;
    private String gender = null;
    private String dob = null;
    private String password = null;
    private String imageToken = null;

    public static SignupHolder getInstance() {
        if (singletonInstance == null) {
            singletonInstance = new SignupHolder();
        }
        return singletonInstance;
    }

    public static SignupHolder getSingletonInstance() {
        return singletonInstance;
    }

    public static void setSingletonInstance(SignupHolder instance) {
        singletonInstance = instance;
    }

    //selected package methods
    public void clearPackageSelection() {
        // selectedPackages must be non-null here; after setSelectedPackages(null) this throws,
        // whereas addSelectedPackage recreates the list.
        getSelectedPackages().clear();
        if (getSelectedPackages().size() > 0) {
            setSelectedPackages(null);
            setSelectedPackages(new ArrayList<SignupPackageModel>());
        }
    }

    public List<SignupPackageModel> getSelectedPackages() {
        return selectedPackages;
    }
    public void setSelectedPackages(List<SignupPackageModel> selectedPackages) {
        this.selectedPackages = selectedPackages;
    }

    public void addSelectedPackage(SignupPackageModel selectedPackage) {
        // Rebuilds the list if it was set to null. add does not check for duplicates, so selecting
        // the same package twice stores it twice.
        if (selectedPackages == null) {
            selectedPackages = new ArrayList<SignupPackageModel>();
        }

        selectedPackages.add(selectedPackage);
    }
    public void removeSelectedPackage(SignupPackageModel selectedPackage) {
        // Matching uses SignupPackageModel.equals, and only the first equal entry is removed.
        if (selectedPackages != null && selectedPackages.contains(selectedPackage)) {
            selectedPackages.remove(selectedPackage);
        }
    }

    //package methods
    public void clearPackages() {
        // Resets the lists and the total only; position and the static thumbnail cursor keep their
        // values.
        packages = null;
        newPackages = null;
        totalPackages = 0;
    }
    public List<SignupPackageModel> getPackages() {
        return packages;
    }
    public void setPackages(List<SignupPackageModel> packages) {
        this.packages = packages;
    }
    /**
     * Appends a fetched page in order, skipping null entries and any entry equal to one already
     * held. For example, holding [A, B] and adding [B, null, C] gives [A, B, C].
     */
    public void addPackages(List<SignupPackageModel> packages) {
        SignupPackageModel packageModel = null;
        for (int i = 0; i < packages.size(); i++) {
            packageModel = packages.get(i);
            if (packageModel != null && !this.packages.contains(packageModel)) {
                this.packages.add(packageModel);
            }
        }
    }
    public List<SignupPackageModel> getNewPackages() {
        return newPackages;
    }
    public void setNewPackages(List<SignupPackageModel> packages) {
        this.newPackages = packages;
    }
    public int countOfTotalPackages() {
        return totalPackages;
    }
    public void setCountOfTotalPackages(int totalPackages) {
        this.totalPackages = totalPackages;
    }

    public int getPosition() {
        return position;
    }
    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the list, and NullPointerException
     * if packages was never set.
     */
    public SignupPackageModel getPackage(int position) {
        return packages.get(position);
    }
    public void setPackage(SignupPackageModel packageModel, int position) {
        packages.set(position, packageModel);
    }
    public int getPackagePosition(SignupPackageModel signupPackage) {
        // Returns -1 when the package is absent; matching uses equals.
        return packages.indexOf(signupPackage);
    }

    public String getUsername() {
        return username;
    }
    public void setUsername(String username) {
        this.username = username;
    }

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }
    public void setEmail(String email) {
        this.email = email;
    }

    public String getGender() {
        return gender;
    }
    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getDob() {
        return dob;
    }

    /**
     * Returns the first package at or after the advanced cursor that has a non-empty thumbnail URL
     * but no thumbnail bytes yet. It returns null if the scan reaches the end without a match or
     * if packages is null. The cursor moves forward by one per call, not to the match, so a
     * package keeps being returned until its bytes are set. For three packages where only index 2
     * qualifies, the cursor starts at -1, becomes 0 and the scan returns index 2. The next call
     * moves the cursor to 1 and returns index 2 again.
     */
    public SignupPackageModel getPackageThumbnailImage() {
        SignupPackageModel packageModel = null;

        if (packages != null) {
            // Wraps the cursor once it reaches the last index: with size 3 and cursor 2, it resets
            // to -1 and then increments to 0. For an empty list, size - 1 is -1, so the cursor
            // always resets to 0, the loop body never runs and the method returns null.
            if (packageIndex >= packages.size() - 1) {
                packageIndex = INITIAL_SIGNUP_PACKAGE_INDEX;
            }
            packageIndex++;
            for (int i = packageIndex; i < packages.size(); i++) {
                packageModel = packages.get(i);
                if (packageModel != null) {
                    if (packageModel.getThumbnailCdnUrl() != null && packageModel.getThumbnailCdnUrl().length() > 0 && packageModel.getThumbnailByteFile() == null) {
                        break;
                    } else {
                        // Clearing the candidate ensures that a scan ending without a break
                        // returns null, not the last package it looked at.
                        packageModel = null;
                    }
                }
            }
        }

        return packageModel;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getImageToken() {
        return imageToken;
    }

    public void setImageToken(String imageToken) {
        this.imageToken = imageToken;
    }
}
