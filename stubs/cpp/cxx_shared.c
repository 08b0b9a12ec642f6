/*
 * Stand-in for the Android NDK's C++ runtime library (libc++_shared.so), which can't be had here.
 * The app only loads it before its own libraries; nothing here uses it, so the library is empty.
 */
