// Stand-in for the Facebook SDK's GraphResponse (see FacebookSdk): the answer of a Graph request,
// handed to its callback with the answer's object.
package com.facebook;

public class GraphResponse {

    GraphResponse() {
    }
}
