/*
 * Operating system families OsDetector distinguishes, with unrecognised names classified as LINUX.
 */
package llc.itdev.incy.platform

enum class OsType {
    LINUX,
    WINDOWS,
    MAC
}
