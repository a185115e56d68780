package com.gallenex.mtap.forte;

// Per-install reader settings; none are used yet.
public class CustomizedSettings {
}
