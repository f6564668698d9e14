package com.mservice.allinone.models;

/**
 * Stand-in for the MoMo SDK's capture reply; no member is used.
 */
public class CaptureMoMoResponse {
}
