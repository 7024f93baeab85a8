/*
 * Stand-in for the vendor's native speech front-end library. The build compiles this file with gcc
 * into liblenovo-tmfe30.so so that System.loadLibrary("lenovo-tmfe30") succeeds; it holds no code,
 * since the work is done in plain Java by cn.thinkit.libtmfe.test.JNI.
 */
