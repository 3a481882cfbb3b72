package com.aldatro.video.model;

import app.model.ApiResponse;

/**
 * Answer to a draft report upload; adds no fields to ApiResponse.
 */
public class UserReportBean extends ApiResponse {
}
