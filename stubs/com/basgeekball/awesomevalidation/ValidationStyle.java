// Stand-in for AwesomeValidation's ValidationStyle (the library is not served).
package com.basgeekball.awesomevalidation;

public enum ValidationStyle {
    BASIC
}
