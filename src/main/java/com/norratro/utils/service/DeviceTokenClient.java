package com.norratro.utils.service;

/**
 * The PayPal device-token client. The service has no PayPal payment, so the client holds no
 * token and the page is answered with "".
 */
public class DeviceTokenClient {
}
