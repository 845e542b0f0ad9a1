// Stand-in for outside code: the base of a factory that hands out CRL retrievers for the
// locations it supports; registered with the CRL manager (TElCRLManager).
package ObnoRix.Base;

import org.freepascal.rtl.TObject;

public abstract class TElCustomCRLRetrieverFactory extends TSBBaseObject
{
    public TElCustomCRLRetrieverFactory()
    {
        super();
    }

    public abstract boolean supports(TSBGeneralName NameType, String Location);

    public abstract TElCustomCRLRetriever getRetrieverInstance(TObject Validator);
}
