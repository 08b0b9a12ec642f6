package com.dordanor;

/**
 * Contract for objects that name the permissions they need and receive the grant or denial result.
 */
public interface PermissionsRequester
{
    String[] requiredPermissions();
    void onGrantedPermissions(boolean viaDialog);
    void onDeniedPermissions(boolean viaDialog);
}
