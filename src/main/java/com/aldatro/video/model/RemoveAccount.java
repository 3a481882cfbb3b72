/*
 * Response model that adds nothing to ApiResponse, so only its type differs.
 */
package com.aldatro.video.model;

import app.model.ApiResponse;

public class RemoveAccount extends ApiResponse {
}
