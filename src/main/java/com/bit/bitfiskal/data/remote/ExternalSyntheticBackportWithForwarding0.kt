package com.bit.bitfiskal.data.remote
