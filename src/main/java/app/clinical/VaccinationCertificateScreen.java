/*
 * Scans a vaccination certificate QR code and shows it together with its details. Leaving the
 * screen starts scanBarcode on a background thread. Its callback parses the scanned text, fills
 * barcodeData and certificateText, and pushes both to the views. It pops the screen on a cancelled
 * scan or any parse failure. hideFabButton pushes the stored values to the views again.
 * validateCertificate is a separate static check that verifies a signed credential against a
 * certificate from the file store before parsing it.
 */
package app.clinical;

import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class VaccinationCertificateScreen extends Screen
{
   /**
    * "Blank" is also the placeholder passed when the barcode view is created, so the view and this
    * field start out matching.
    */
   private String barcodeData = "Blank";
   private String certificateText = "";
   /**
    * Remains null until a scan parses successfully, and the "Vaccinate" action passes it on as it
    * stands.
    */
   private VaccinationPending certificate = null;

   private BarcodeControl barcodeView = null;
   private StyledText certificateTextView = null;

   public VaccinationCertificateScreen()
   {
      super();

      setTitleFormatted("Vaccination Certificate");
   }

   public static void open()
   {
      ScreenRouter.openScreen(new VaccinationCertificateScreen());
   }

   private void scanBarcode()
   {
      AppFacade.getController().sendSingle(BarcodeFormat2.QR, new Consumer<String>()
      {
         @Override public void accept(String barcode)
         {
            // Bespoke builds fall back to a sample certificate when scanning fails
            if (barcode == null && AppState.isEnvironment("bespoke"))
            {
               Logger.log("Faking barcode - it failed, probably running in emulator");
               barcode = "eyJ4NXUiOiJodHRwczovL3RwcC11ay5jb20vY2VydHMvc2lnbmluZ0NlcnQxIiwieDV0IjoiNjYyRDMwRDM5RjlGNDhEQ0QxRTRFMTg2MkIxOTdBN0UyMkFBOTg5MiIsImFsZyI6IlJTMjU2IiwidHlwIjoiSldUIn0.eyJ2YyI6eyJAY29udGV4dCI6WyJodHRwczovL3d3dy53My5vcmcvMjAxOC9jcmVkZW50aWFscy92MSJdLCJ0eXBlIjpbIlZlcmlmaWFibGVDcmVkZW50aWFsIl0sImNyZWRlbnRpYWxTdWJqZWN0IjpbeyJuYW1lIjoiTWlzcyBTaGVpbGEgQnV0Y2hlciIsImRvYiI6IjIwMTEwNzI3MDAwMDAwIiwiYWRkcmVzcyI6Ijg4IE1haW4gU3RyZWV0LCBCaWx0b24sIFJ1Z2J5IFdhcndpY2tzaGlyZSBDVjIyIDdORSIsInZhY2NpbmVBZG1pbmlzdGVyZWQiOnsiaWQiOiJodHRwczovL3RwcC11ay5jb20vSWQvOTY2MzUwMDAwMDAwMDAwMCIsIm5hbWUiOiJDT1ZJRC0xOSBtUk5BIFZhYyBCTlQxNjJiMiAzMG1jZy8wLjNtbCBjb25jIGZvciBzdXNwIGZvciBpbmogbXVsdGlkb3NlIHZpYWxzIChQZml6ZXItQmlvTlRlY2gpIiwiZG9zZSI6MiwiYmF0Y2hObyI6IkFCMTIzIiwiYWRtaW5pc3RyYXRpb25EYXRlIjoiMjAyMTAxMTEwMDAwMDAiLCJ2YWNjaW5hdGluZ1BlcnNvbiI6Ik1yIFJvYmVydCBNY01hbnVzIiwidmFjY2luYXRpbmdPcmdhbmlzYXRpb24iOiJOb3J0aCAtIENvdmlkIEh1YiAoTkhTIFdhcndpY2tzaGlyZSBOb3J0aCBDQ0cpIn19XX0sImp0aSI6Imh0dHBzOi8vdHBwLXVrLmNvbS9JZC85NjYzNTAwMDAwMDAwMDAwIiwic3ViIjoiaHR0cHM6Ly90cHAtdWsuY29tL0lkLzkwMDEzNTgyMzMiLCJpc3MiOiJodHRwczovL3RwcC11ay5jb20vaXNzdWVycy8xIiwibmJmIjoxNjEwMzg0NDExOTEyLCJpYXQiOjE2MTAzODQ0MTE5MTIsImV4cCI6MTkyNTE2NDgwMDAwMH0.OdH_lguhvO9Md4QmgKbMU9b3r11WU6d02oMzmEh-7dWhRg59ovnhN8SsE9OyV_c0jadUTfA0MQ8avrTZ739JGBcMP9qpLoExwwQNnZF8TToStkApvNtxfGlyjLUORaeb1TOUvYLfcaVr5m2AybOlYyuZnomH2riW6hR0dWgXdO86sJJq1AsUUV5WZCE63nbNIKz27F9_bGiIc0UyvcQte2FecFVv6KotqRjceSAhy9oxO8T8dRrKW11m3Ve222kzNVVgPouw80PgyTMQIlFQfZ_PwH2DreLokXuxf1POUU7zAEBdnKiae0RYkERTv4GxnqF36wisDPe16HycWKdpAA";
            }

            // A null barcode, including in bespoke builds where no substitute was set, closes the
            // screen.
            if (barcode != null)
            {
               barcodeData = barcode;

               try
               {
                  // Any throwable from parsing is caught. The user is told, and the screen is
                  // popped before anything is shown.
                  certificate = VaccinationPending.createFromBarcode(barcodeData);
               }
               catch (Throwable e)
               {
                  Dialogs.showLegacyShort("Unable to read barcode");
                  Logger.log("Exception parsing barcode: " + e);

                  ScreenRouter.popScreen();
                  return;
               }

               VaccinationCertificate vaccination = certificate.getCertificate();

               if (vaccination == null)
               {
                  Dialogs.showLegacyShort("Unable to scan certificate.");
                  ScreenRouter.popScreen();
                  return;
               }

               String issueDate = vaccination.getIssueDate().toDisplayString();
               String name = vaccination.getPatientName();
               String dob = vaccination.getPatientDob().toDisplayString();
               String id = vaccination.getPatientIdentifier();
               // The patient identifier gets a suffix that depends on its identifier type.
               id = PasIdTypes.withPasIdSuffix(vaccination.getPatientIdentifierType(), id);

               String vaccinationId = vaccination.getVaccId();
               String vaccinationName = vaccination.getVaccName();
               String given = vaccination.getGiven().toDisplayString();
               String batch = vaccination.getVaccBatchNo();

               // Builds the certificate text in blocks separated by blank lines: the vaccine name
               // and id, then the issue date, then the patient's name, id and date of birth, then
               // the date given and the batch number.
               certificateText = "Vaccination: " + vaccinationName + "\nID: " + vaccinationId +
                  "\n\nCertificate issued: " + issueDate +
                  "\n\nName: " + name + "\nID: " + id + "\nDate of Birth: " + dob +
                  "\n\nGiven: " + given + "\nBatch: " + batch + "\n";

               barcodeView.setBarcodeData(barcodeData);
               certificateTextView.setText(certificateText);
            }
            else
            {
               ScreenRouter.popScreen();
            }
         }
      });
   }

   /**
    * Returns null if the signing certificate cannot be loaded, if verification fails, or if the
    * parsed certificate reports itself invalid. Otherwise it returns the parsed certificate.
    */
   public static VaccinationCertificate validateCertificate(JwtCredential jwtCredential)
   {
      X509Certificate certificate = null;

      // The DER file is read as an X.509 certificate. Any error is logged and leaves certificate
      // null, and the stream is closed in every case.
      InputStream str = FileStore2.getInstance().openStream("mass_vaccs_cert", ".der");

      try
      {
         CertificateFactory f = CertificateFactory.getInstance("X.509");
         certificate = (X509Certificate) f.generateCertificate(str);
      }
      catch (Throwable e)
      {
         Logger.logError(e);
      }
      finally
      {
         IoUtils.closeQuietly(str);
      }

      if (certificate == null)
         return null;

      // Verification accepts exactly one issuer.
      SmartList allowedIssuers = new SmartList<String>("https://vaccine-issuer.example/issuers/1");

      boolean verified = jwtCredential.verify(certificate, allowedIssuers);

      if (!verified)
         return null;

      VaccinationCertificate ret = VaccinationCertificate.parse(jwtCredential);

      if (ret != null && !ret.isValid())
         ret = null;

      return ret;
   }

   @Override public void hideFabButton()
   {
      super.hideFabButton();

      // Pushes the current barcode and text to the views, so they show the latest scan or the
      // initial placeholder.
      barcodeView.setBarcodeData(barcodeData);
      certificateTextView.setText(certificateText);
   }

   @Override public boolean handleUnknownAction(String actionKey)
   {
      if (actionKey.equals("Vaccinate"))
      {
         RecipientSearchScreen.openIdentifyFor(certificate);
         return true;
      }

      return super.handleUnknownAction(actionKey);
   }

   @Override protected ViewItem createLayout()
   {
      LayoutContainer panel = createPanel(LayoutContainer.Orientation.VERTICAL);

      RoundedCardView card = panel.addChild(createCard());
      barcodeView = createBarcode(BarcodeControl.BarcodeType.QR, "Blank");
      // The barcode height is set from the current screen stack depth minus 20.
      barcodeView.setHeightCentreHorizontally(ScreenRouter.getDepth() - 20);
      card.setContent(barcodeView);

      RowWrapper vaccinationPanel = panel.addChild(createPanel(LayoutContainer.Orientation.VERTICAL));
      StyledText heading = vaccinationPanel.addAligned(createTextLines("Vaccination Certificate", 0), LayoutContainer.Alignment.CENTRED);
      heading.setStyle(StyledText.TextStyle.HEADING);

      certificateTextView = vaccinationPanel.addChild(createTextWithLines(0));
      certificateTextView.setStyle(StyledText.TextStyle.BODY);

      showSnackbarTx("Vaccinate", "patientrecord_vaccination");

      return panel;
   }

   @Override public void onLeave()
   {
      super.onLeave();

      // The scan runs off the calling thread, and its result arrives through the callback in
      // scanBarcode.
      ThreadUtils.executeInBackground(new Runnable()
      {
         public void run()
         {
            scanBarcode();
         }
      });
   }
}
