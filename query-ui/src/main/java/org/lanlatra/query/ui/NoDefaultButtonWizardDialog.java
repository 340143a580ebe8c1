package org.lanlatra.query.ui;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;

/**
 * A wizard dialog whose buttons never become the shell's default button, so Enter in a text field
 * stays with that field. Finish can be switched off for good, and Cancel relabelled.
 */
class NoDefaultButtonWizardDialog extends WizardDialog
{
    private boolean finishEnabled = true;

    NoDefaultButtonWizardDialog(Shell parentShell, IWizard newWizard)
    {
        super(parentShell, newWizard);
    }

    /**
     * WizardDialog makes Next or Finish the default button on every update: take it back.
     */
    @Override
    public void updateButtons()
    {
        super.updateButtons();
        getButton(IDialogConstants.FINISH_ID).setEnabled(finishEnabled && getWizard().canFinish());
        getShell().setDefaultButton(null);
    }

    public void setFinishButtonEnabled(boolean enabled)
    {
        this.finishEnabled = enabled;
        updateButtons();
    }

    public void setCancelButtonText(String text)
    {
        Button cancel = getButton(IDialogConstants.CANCEL_ID);
        cancel.setText(text);
        cancel.getParent().layout();
    }
}
