// Stand-in for the AWS SDK's Regions (Holly's stubs/, see README): the region the app names.
package com.amazonaws.regions;

public enum Regions {
    EU_WEST_1
}
