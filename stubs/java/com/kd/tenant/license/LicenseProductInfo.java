/*
 * Stand-in for the licence library's com.kd.tenant.license.LicenseProductInfo: one product of a KBC
 * multi-licence. The project only names the type (the list it reads from a License is passed on as it is).
 */
package com.kd.tenant.license;

public class LicenseProductInfo {
}
