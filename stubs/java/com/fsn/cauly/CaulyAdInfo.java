// Stand-in for the Cauly ad SDK (an ad service, not rebuilt here): the banner settings.
package com.fsn.cauly;

public class CaulyAdInfo {
}
