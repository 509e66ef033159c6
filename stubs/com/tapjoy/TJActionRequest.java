// Stand-in for the Tapjoy SDK: TJActionRequest is the request that comes with a reward or purchase callback.
package com.tapjoy;

public class TJActionRequest {}
