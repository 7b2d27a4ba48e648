package com.dranevo.simple;

import androidx.databinding.BindingBuildInfo;

/**
 * An auto-generated class that holds any metadata for the DataBinding library.
 */
@BindingBuildInfo
public class DataBindingInfo {}
