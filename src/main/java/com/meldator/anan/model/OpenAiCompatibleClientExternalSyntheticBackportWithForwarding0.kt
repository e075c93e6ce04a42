package com.meldator.anan.model
