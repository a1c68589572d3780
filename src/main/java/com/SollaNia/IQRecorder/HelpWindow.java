package com.SollaNia.IQRecorder;

import javax.swing.JFrame;

// The setup window's help; SetupDialogFalcon only keeps a field of it
public class HelpWindow extends JFrame
{
}
