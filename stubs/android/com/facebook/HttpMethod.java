// Stand-in for the Facebook SDK's HttpMethod (Holly's stubs/, see README); the stand-in's Graph
// requests only read, whatever the method.
package com.facebook;

public enum HttpMethod {
    GET, POST, DELETE
}
