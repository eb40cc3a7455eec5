package com.pelbetor.seattle.service.link;

import com.pelbetor.seattle.exception.ProgrammingException;
import com.pelbetor.seattle.service.BioinfoService;
import com.pelbetor.seattle.service.servicestation.ServiceRequestor;
import com.pelbetor.seattle.util.Debug;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * The SeqFinder link class. Builds URLs that look up a sequence accession in SeqFinder.
 */

public class SeqFinderLink extends ServiceRequestor {

	// Some static delimiters
	public static final String URL_SEPARATOR = "&";
	public static final String FRAME = "Frame";
	public static final String FRAME_ALIVE = "Alive";
	public static final String FRAME_MAIN = "Main";
	public static final String ACC = "Acc";
	public static final String REPOSITORY_LIST = "RepositoryList";
	public static final String FORMAT = "Format";
	public static final String SEQ = "SeqToGet";

	// Standard short seqpository names i.e. repository list names of seqfinder
	public static final String SEQPOSITORY = "SEQpository";
	public static final String ENTREZ = "Entrez";
	public static final String EXPASY = "Expasy";
	public static final String GCG = "GCG";
	public static final String ARSE = "BIOINFO";
	public static final String PROTBASE = "ProtBase";
	public static final String GENEBASE = "GeneBase";

	// Standard Format in which to get sequences
	public static final String FASTA = "FASTA";

	private static Debug debug = Debug.getInstance();

	//
	// Looks up the base URL once when the class is loaded, ignoring any failure.
	//

    static {
    	try {
    		SeqFinderLink link = new SeqFinderLink();
    		link.useStrictErrorMode(false);
    		link.getBaseURL();
    	} catch (Exception e) {
    	}
    }
	//
	// End of initialization block code
	//

	public SeqFinderLink() {
		super(BioinfoService.SEQ_FINDER);
	}

	public URL getLinkForSeqId(String accNum) {
		String baseURL = getBaseURL();
		URL url = null;

		// Acc=<accNum>
		// RepositoryList=SEQpository
		// RepositoryList=Entrez
		try {
			url = new URL(baseURL + "?" + ACC + "=" + accNum +
					URL_SEPARATOR + REPOSITORY_LIST + "=" + SEQPOSITORY +
					URL_SEPARATOR + REPOSITORY_LIST + "=" + ENTREZ);
		} catch (MalformedURLException e) {
			throw new ProgrammingException(e);
		}
		return url;
	}
}
