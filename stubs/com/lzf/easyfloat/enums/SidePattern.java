// Stand-in for EasyFloat (float window over WindowManager): which edge the float sticks to.
package com.lzf.easyfloat.enums;

public enum SidePattern {
    DEFAULT, LEFT, RIGHT, RESULT_HORIZONTAL
}
