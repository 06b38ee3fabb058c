/*
 * Keeps static flags for which runtime permissions the app holds, and asks the user for missing
 * ones through a popup before calling requestPermissions. Each check method refreshes its flags
 * from checkSelfPermission, collects the missing permissions and shows a Popup whose confirm
 * button starts the request. The activity must hand the system's answer to onRequestResult, which
 * sets granted flags to true and recomputes mandatoryPermissionsPresent. Below Android 6.0 no
 * check runs, so the flags keep their starting value of true.
 */
package com.nordanex.tracker.util;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;

import com.nordanex.tracker.R;

import java.util.ArrayList;

public class Permissions {
    //Request codes passed to requestPermissions
    private static final int ASK_MANDATORY_PERMISSION_RESULT_CODE = 1;
    private static final int ASK_OPTIONAL_PERMISSION_RESULT_CODE = 2;
    /**
     * requestCode is never read in onRequestResult, so answers to every one of these codes are
     * handled the same way.
     */
    private static final int ASK_SMS_PERMISSION_RESULT_CODE = 3;
    private static final int ASK_CONTACTS_PERMISSION_RESULT_CODE = 4;
    private static final int ASK_STORAGE_PERMISSION_RESULT_CODE = 5;
    //Runtime permissions are requested from Android 6.0 on
    private static ArrayList<String> mandatorypermissionsRequest;
    /**
     * Each list is replaced by the next check that finds something missing, and the popup's
     * confirm listener reads it only when pressed, so it sends the list from the latest check.
     */
    private static ArrayList<String> optionalpermissionsRequest;
    /**
     * All flags start true, so until a check overwrites them every permission counts as present.
     */
    private static boolean locationPermissionsPresent = true, networkStatePermissionsPresent = true, internetPermissionsPresent = true, phoneStatePermissionsPresent = true, foregroundPermissionsPresent = true,requestIgnoreBatteryOptimisations=true;
    /**
     * mandatoryPermissionsPresent is only ever derived from the private flags; storage, SMS and
     * contact flags are public for other classes to read and are not part of it.
     */
    public static boolean mandatoryPermissionsPresent = true, storagePermissionsPresent = true, smsPermissionsPresent = true, contactPermissionsPresent = true;


    //This here is the permissions result
    public static void onRequestResult(int requestCode, String[] permissions, int[] grantResults) {

        // A denial sets nothing here, so a flag cleared by a check stays false until a later check
        // or grant.
        for (int i = 0; i < grantResults.length; i++) {
            // permissions and grantResults are parallel arrays; a name not in this chain is
            // skipped without effect.
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    locationPermissionsPresent = true;
                } else if (permissions[i].equals(Manifest.permission.ACCESS_NETWORK_STATE)) {
                    networkStatePermissionsPresent = true;
                } else if (permissions[i].equals(Manifest.permission.INTERNET)) {
                    internetPermissionsPresent = true;
                } else if (permissions[i].equals(Manifest.permission.READ_PHONE_STATE)) {
                    phoneStatePermissionsPresent = true;
                } else if (permissions[i].equals(Manifest.permission.FOREGROUND_SERVICE)) {
                    foregroundPermissionsPresent = true;
                } else if (permissions[i].equals(Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)) {
                    requestIgnoreBatteryOptimisations = true;
                } else if (permissions[i].equals(Manifest.permission.SEND_SMS)) {
                    smsPermissionsPresent = true;
                } else if (permissions[i].equals(Manifest.permission.READ_CONTACTS)) {
                    contactPermissionsPresent= true;
                } else if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE )) {
                    storagePermissionsPresent= true;
                }
            }
        }

        //all mandatory ones need to be true
        updateMandatoryBoolean();

    }

    private static void updateMandatoryBoolean() {
        // Storage is not part of this, so with every other mandatory permission granted and
        // storage denied the result is still true.
        mandatoryPermissionsPresent = (locationPermissionsPresent && networkStatePermissionsPresent && internetPermissionsPresent && phoneStatePermissionsPresent  && foregroundPermissionsPresent && requestIgnoreBatteryOptimisations );
    }


    /**
     * Refreshes the six mandatory flags and the storage flag, and when a mandatory one is missing
     * shows a popup naming each missing group; nothing is requested unless the user presses the
     * change button.
     */
    public static void checkMandatoryPermissions(final Activity callingActivity) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Each flag is overwritten with the current state, so a permission revoked in the
            // system settings reads as false again on the next call.
            locationPermissionsPresent = callingActivity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            networkStatePermissionsPresent = callingActivity.checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED;
            internetPermissionsPresent = callingActivity.checkSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED;
            //to read device info!
            phoneStatePermissionsPresent = callingActivity.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;

            storagePermissionsPresent = callingActivity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED ;

            // The FOREGROUND_SERVICE permission only exists from Android 9 on, so on older
            // releases it counts as granted without being checked or asked for.
            foregroundPermissionsPresent = Build.VERSION.SDK_INT < Build.VERSION_CODES.P || (callingActivity.checkSelfPermission(Manifest.permission.FOREGROUND_SERVICE) == PackageManager.PERMISSION_GRANTED );

            requestIgnoreBatteryOptimisations = callingActivity.checkSelfPermission(Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS) == PackageManager.PERMISSION_GRANTED;


            updateMandatoryBoolean();

            //ask for whatever is missing
            if (!mandatoryPermissionsPresent) {
                // The popup text starts from a string resource and gets one line appended per
                // missing group below.
                String permissionAsk= callingActivity.getResources().getString(R.string.popup_mandatorypermission_message);

                mandatorypermissionsRequest = new ArrayList<>();

                //List each missing permission in the popup text and in the request
                if (!locationPermissionsPresent) {
                    permissionAsk += "\n - Location";
                    mandatorypermissionsRequest.add(Manifest.permission.ACCESS_FINE_LOCATION);
                }

                // Network state, internet and phone state share one "Network" line in the text,
                // but each missing one is still added to the request on its own.
                if (!networkStatePermissionsPresent || !internetPermissionsPresent || !phoneStatePermissionsPresent ) {
                    permissionAsk += "\n - Network";
                    if (!networkStatePermissionsPresent) mandatorypermissionsRequest.add(Manifest.permission.ACCESS_NETWORK_STATE);
                    if (!internetPermissionsPresent) mandatorypermissionsRequest.add(Manifest.permission.INTERNET);
                    if (!phoneStatePermissionsPresent) mandatorypermissionsRequest.add(Manifest.permission.READ_PHONE_STATE);
                }



                // Storage is only reached when some mandatory permission is missing, so a missing
                // storage grant alone never produces this popup.
                if(!storagePermissionsPresent) {
                    permissionAsk += "\n - Storage";
                    mandatorypermissionsRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }

                if(!foregroundPermissionsPresent) {
                    permissionAsk += "\n - Foreground";
                    mandatorypermissionsRequest.add(Manifest.permission.FOREGROUND_SERVICE);
                }

                if(!requestIgnoreBatteryOptimisations) {
                    permissionAsk += "\n - Request Ignore Optimise";
                    mandatorypermissionsRequest.add(Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                }


                // The title comes from a string resource and the body is the text built above; the
                // confirm button starts the request and the cancel button only closes the dialog.
                Popup.showPopup(callingActivity, callingActivity.getString(R.string.popup_mandatorypermission_title),  permissionAsk,
                    R.string.popup_change, new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface inter, int arg1) {
                            inter.dismiss();

                            // requestPermissions takes a String array, so the list is copied in
                            // order.
                            String[] permissions = new String[mandatorypermissionsRequest.size()];
                            for(int i=0; i< mandatorypermissionsRequest.size(); i++) {
                                permissions[i] = mandatorypermissionsRequest.get(i);
                            }

                            //The result comes back through onRequestResult
                            callingActivity.requestPermissions(permissions, ASK_MANDATORY_PERMISSION_RESULT_CODE);
                        }
                    }, R.string.popup_cancel, new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface inter, int arg1) {
                            // Cancelling requests nothing, so the flags stay false until a later
                            // check or grant.
                            inter.dismiss();
                        }
                    });
            }
        }
    }

    /**
     * Refreshes the SEND_SMS and READ_CONTACTS flags and offers a popup for those that are
     * missing; nothing here changes mandatoryPermissionsPresent.
     */
    public static void checkOptionalPermissions(final Activity callingActivity) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            smsPermissionsPresent = callingActivity.checkSelfPermission(Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED;

            contactPermissionsPresent = callingActivity.checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;

            // The popup path runs when either permission is missing; with both granted the method
            // only updates the flags.
            if (!(smsPermissionsPresent && contactPermissionsPresent)) {
                String permissionAsk= callingActivity.getResources().getString(R.string.popup_optionalpermission_message);

                optionalpermissionsRequest = new ArrayList<>();

                //Only ask for those where Android allows showing a rationale
                if (!smsPermissionsPresent && callingActivity.shouldShowRequestPermissionRationale(Manifest.permission.SEND_SMS)) {
                    permissionAsk += "\n - SMS";
                    optionalpermissionsRequest.add(Manifest.permission.SEND_SMS);
                }

                if (!contactPermissionsPresent && callingActivity.shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
                    permissionAsk += "\n - Contacts";
                    optionalpermissionsRequest.add(Manifest.permission.READ_CONTACTS);
                }


                // shouldShowRequestPermissionRationale is false before the first request and after
                // the user chose not to be asked again, so in those cases the list stays empty and
                // no popup appears.
                if (optionalpermissionsRequest.size() > 0) {

                    Popup.showPopup(callingActivity, callingActivity.getString(R.string.popup_optionalpermission_title),  permissionAsk,
                        R.string.popup_change, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface inter, int arg1) {
                                inter.dismiss();

                                // Copies the optional list into the String array that
                                // requestPermissions takes.
                                String[] permissions = new String[optionalpermissionsRequest.size()];
                                for(int i=0; i< optionalpermissionsRequest.size(); i++) {
                                    permissions[i] = optionalpermissionsRequest.get(i);
                                }

                                //The result comes back through onRequestResult
                                callingActivity.requestPermissions(permissions, ASK_OPTIONAL_PERMISSION_RESULT_CODE);
                            }
                        }, R.string.popup_ignore, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface inter, int arg1) {
                                inter.dismiss();
                            }
                        });
                }
            }
        }
    }

    /**
     * Returns the SEND_SMS state as checked now; when missing it also shows a popup, and a grant
     * made from it later reaches smsPermissionsPresent through onRequestResult, not this return
     * value.
     */
    public static boolean checkSmsPermission(final Activity callingActivity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            smsPermissionsPresent = callingActivity.checkSelfPermission(Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED;

            if (!smsPermissionsPresent) {
                Popup.showPopup(callingActivity, R.string.popup_smspermission_title, R.string.popup_smspermission_message, R.string.popup_change, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface inter, int arg1) {
                        inter.dismiss();

                        String[] permissions = new String[1];
                        permissions[0] = Manifest.permission.SEND_SMS;

                        //The result comes back through onRequestResult
                        callingActivity.requestPermissions(permissions, ASK_SMS_PERMISSION_RESULT_CODE);
                    }
                }, R.string.popup_ignore, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface inter, int arg1) {
                        inter.dismiss();
                    }
                });
            }
        }

        // Below Android 6.0 the flag is never re-read, so it stays at its starting value of true.
        return (smsPermissionsPresent );
    }

    /**
     * Works like checkSmsPermission for READ_CONTACTS: returns the state checked now, while a
     * later grant updates contactPermissionsPresent through onRequestResult.
     */
    public static boolean checkContactPermission(final Activity callingActivity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            contactPermissionsPresent = callingActivity.checkSelfPermission(Manifest.permission.READ_CONTACTS ) == PackageManager.PERMISSION_GRANTED;

            if (!contactPermissionsPresent) {
                Popup.showPopup(callingActivity, R.string.popup_contactspermission_title, R.string.popup_contactspermission_message, R.string.popup_change, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface inter, int arg1) {
                        inter.dismiss();

                        String[] permissions = new String[1];
                        permissions[0] = Manifest.permission.READ_CONTACTS;

                        //The result comes back through onRequestResult
                        callingActivity.requestPermissions(permissions, ASK_CONTACTS_PERMISSION_RESULT_CODE);
                    }
                }, R.string.popup_ignore, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface inter, int arg1) {
                        inter.dismiss();
                    }
                });
            }
        }

        // Below Android 6.0 this is the unchanged starting value of true.
        return (contactPermissionsPresent );
    }


}
