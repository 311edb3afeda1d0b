/*
 * An empty public class that declares no members and adds no behavior.
 */
package com.android.gionee.clean;

public class PmisDetailMrgActivity {
}
