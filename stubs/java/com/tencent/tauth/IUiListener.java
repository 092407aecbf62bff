// Stand-in for the QQ open SDK's IUiListener (share result callback; callers pass null).
package com.tencent.tauth;

public interface IUiListener {
}
