package com.aldatro.video.model;

import app.model.ApiResponse;

/**
 * Answer to exchanging a VIP code; adds no fields to ApiResponse.
 */
public class VipCodeResponse extends ApiResponse {
}
