/*
 * Receives the display data produced during an export without UI.
 */
package com.soltato.magicmrs;

public interface MagicMRSExportCallback
{
	public void  onMrsExCertViewInfo(MRSDisplayInfo mrsDisplayInfo);
}
